package app.calroren.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import app.calroren.core.Money
import app.calroren.data.PaymentEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException

/** [one] when [n] is 1, else [many]. */
fun plural(n: Int, one: String, many: String): String = if (n == 1) one else many

/** Local time of [at] as "HH:mm". */
fun timeText(at: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at))

/** Local midnight [daysAgo] days back and the next midnight; 0 is today. */
fun dayRange(daysAgo: Int): Pair<Long, Long> {
    val day = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_MONTH, -daysAgo)
    }
    val start = day.timeInMillis
    day.add(Calendar.DAY_OF_MONTH, 1)
    return start to day.timeInMillis
}

/** Sum of [payments] as money, in the first payment's currency ("MVR 0.00" when empty). */
fun totalText(payments: List<PaymentEntity>): String =
    Money.format(payments.sumOf { it.amountMinor }, payments.firstOrNull()?.currency ?: "MVR")

/** This payment as a list row: amount, time, and the payer (or bank) with " · SMS" when read from an SMS. */
fun PaymentEntity.toRow(): PaymentRow = PaymentRow(
    amount = Money.format(amountMinor, currency),
    time = timeText(timestamp),
    detail = (sender ?: bankId.uppercase()) + if (viaSms) " · SMS" else "",
)

/** Accent colour of the home's today card. */
@Composable
fun heroColor(): Color = MaterialTheme.colorScheme.primary

/** "Last bank notification: never", or its time and how many minutes ago. */
fun lastSeenText(at: Long): String {
    if (at <= 0L) return "Last bank notification: never"
    val minutes = ((System.currentTimeMillis() - at) / 60_000L).coerceAtLeast(0L)
    return "Last bank notification: ${timeText(at)} ($minutes min ago)"
}

/**
 * Runs an [ActionButton]'s action. A failure shows its message in
 * [snackbar]; loading is cleared when the action ends, either way.
 */
suspend fun runActionButton(action: suspend () -> Unit, snackbar: SnackbarHostState, setLoading: (Boolean) -> Unit) {
    val failure = try {
        action()
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.message ?: "Something went wrong"
    } finally {
        setLoading(false)
    }
    if (failure != null) snackbar.showSnackbar(failure)
}

/** Moves the wizard one step back, stopping at the first. */
fun stepBack(stepIndex: Int, index: MutableIntState) {
    index.intValue = (stepIndex - 1).coerceAtLeast(0)
}

/** Moves the wizard one step on, stopping at the last of [steps]. */
fun stepForward(stepIndex: Int, steps: List<Step>, index: MutableIntState) {
    index.intValue = (stepIndex + 1).coerceAtMost(steps.lastIndex)
}
