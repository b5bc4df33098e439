/*
 * Builds the PIN screens from one shared entry component. PinEntry owns the typed digits, the
 * current error, a busy flag and a shake offset. It draws PinDots and PinPad and hands each
 * submitted PIN to a caller's suspend check, which returns null on success or a message to show.
 * PinPrompt uses it to unlock through graph.lock and counts down any lockout with a
 * once-per-second clock. SetPinFlow moves through checking the current PIN, choosing a new one and
 * repeating it, and re-creates PinEntry at each step.
 */
package app.calroren.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.calroren.graph
import app.calroren.core.PinHasher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Upper bound on typed digits; onDigit ignores taps once the PIN has this many.
 */
private const val MAX_PIN = 12

/**
 * The onSubmit contract is that null means accepted and a string is the error to show. A thrown
 * exception becomes its message or a generic text. The header lambda receives the current error so
 * callers can place it in their own heading.
 */
@Composable
fun PinEntry(
    onSubmit: suspend (String) -> String?,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
    minLength: Int = 4,
    header: @Composable ColumnScope.(error: String?) -> Unit
) {
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // True while onSubmit runs; it both blocks submit() re-entry and disables the pad.
    var busy by remember { mutableStateOf(false) }
    // Horizontal offset in pixels, since it is rounded into an IntOffset for PinDots.
    val shake = remember { Animatable(0f) }

    // Does nothing while busy, while locked, or before minLength digits. For example, with the
    // default 4, three digits are ignored even if submit is reached.
    fun submit() {
        if (busy || locked || pin.length < minLength) return
        busy = true
        // The PIN is copied before launching, so the check sees exactly what was submitted.
        val typed = pin
        scope.launch {
            val message = try {
                onSubmit(typed)
            } catch (e: Exception) {
                // Cancellation is rethrown so that a scope cancelled when leaving the composition
                // is not shown as an error message.
                if (e is CancellationException) throw e
                e.message ?: "Something went wrong. Try again."
            }
            // On success the typed PIN is left in place and only busy is cleared below.
            if (message != null) {
                error = message
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                // A damped wobble of -14, 12, -8, 6, -3 and 0 pixels over 360 ms. animateTo
                // suspends, so the PIN is cleared and busy reset only after the shake ends.
                shake.animateTo(0f, keyframes {
                    durationMillis = 360
                    (-14f) at 60
                    12f at 120
                    (-8f) at 180
                    6f at 240
                    (-3f) at 300
                    0f at 360
                })
                // Clearing the PIN while error is set turns every dot the error colour, because
                // PinDots gets error = true only when pin is empty.
                pin = ""
            }
            busy = false
        }
    }

    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier.fillMaxWidth()) {
        header(error)
        Spacer(Modifier.height(24.dp))
        // With minLength 4, two typed digits give 4 dots with 2 filled, and six digits give 6 dots
        // with 6 filled.
        PinDots(
            total = max(minLength, pin.length),
            filled = pin.length,
            error = error != null && pin.isEmpty(),
            modifier = Modifier.offset { IntOffset(shake.value.roundToInt(), 0) }
        )
        Spacer(Modifier.height(28.dp))
        PinPad(
            enabled = !locked && !busy,
            submitEnabled = pin.length >= minLength,
            onDigit = {
                if (pin.length < MAX_PIN) {
                    pin += it
                    // Typing the first digit after a failure drops the message and the red dots.
                    if (error != null) error = null
                }
            },
            onDelete = { pin = pin.dropLast(1) },
            onClear = { pin = "" },
            onSubmit = { submit() }
        )
    }
}

/**
 * In the error state every dot is filled with the error colour, whatever the filled count.
 */
@Composable
private fun PinDots(total: Int, filled: Int, error: Boolean, modifier: Modifier = Modifier) {
    val fill = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(16.dp)
            .semantics(mergeDescendants = false) {
                // Screen readers hear only how many digits were entered, never the digits
                // themselves.
                contentDescription = "$filled digits entered"
            }
    ) {
        repeat(total) { index ->
            val dot = Modifier.size(14.dp).clip(CircleShape)
            Box(
                if (index < filled || error) dot.background(fill)
                else dot.border(2.dp, MaterialTheme.colorScheme.outline, CircleShape)
            )
        }
    }
}

/**
 * Three rows of 1–9, then backspace, 0 and the submit key. enabled gates every key, and the submit
 * key also needs submitEnabled.
 */
@Composable
fun PinPad(
    enabled: Boolean,
    submitEnabled: Boolean,
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onSubmit: () -> Unit,
    submitLabel: String = "Confirm PIN"
) {
    val rows = listOf("123", "456", "789")
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .widthIn(max = 320.dp)
            .padding(horizontal = 24.dp)
    ) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { digit ->
                    PadKey(Modifier.weight(1f), enabled, { onDigit(digit) }) {
                        Text(digit.toString(), fontSize = 26.sp)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A tap deletes one digit and a long press calls onClear; the key has no border and a
            // transparent fill.
            PadKey(
                Modifier.weight(1f), enabled,
                onClick = onDelete,
                onLongClick = onClear,
                desc = "Delete digit",
                ghost = true
            ) { Icon(Icons.AutoMirrored.Filled.Backspace, null, Modifier.size(24.dp)) }
            PadKey(Modifier.weight(1f), enabled, { onDigit('0') }) { Text("0", fontSize = 26.sp) }
            // submitLabel becomes the accessibility description, because the key shows only an
            // arrow icon.
            PadKey(Modifier.weight(1f), enabled && submitEnabled, onSubmit, desc = submitLabel, accent = true) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(26.dp))
            }
        }
    }
}

/**
 * Colours depend on style flags. Accent keys use primary when enabled and surfaceVariant when
 * disabled, ghost keys are transparent, and the rest use surface. Disabled content is dimmed to
 * half alpha, and only plain keys get an outline.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PadKey(
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    desc: String? = null,
    ghost: Boolean = false,
    accent: Boolean = false,
    content: @Composable () -> Unit
) {
    val haptics = LocalHapticFeedback.current
    val container = when {
        accent -> if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
        ghost -> Color.Transparent
        else -> MaterialTheme.colorScheme.surface
    }
    val contentColor = when {
        accent && enabled -> MaterialTheme.colorScheme.onPrimary
        !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Remembered so the ripple state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    Surface(
        modifier = modifier
            .height(60.dp)
            .clip(CircleShape)
            .combinedClickable(
                interactionSource = interaction,
                indication = ripple(),
                enabled = enabled,
                onLongClick = onLongClick,
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onClick()
                }
            )
            .then(
                if (desc != null) Modifier.semantics(mergeDescendants = false) { contentDescription = desc }
                else Modifier
            ),
        shape = CircleShape,
        color = container,
        contentColor = contentColor,
        border = if (ghost || accent) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * Full-screen unlock. Each entered PIN goes to graph.lock.unlock, and an Ok result calls
 * onUnlocked and returns null so PinEntry shows no error.
 */
@Composable
fun PinPrompt(reason: String, modifier: Modifier = Modifier, onBack: (() -> Unit)? = null, onUnlocked: () -> Unit = {}) {
    val graph = LocalContext.current.graph
    // Epoch millis when a lockout ends; 0 means no lockout.
    var lockedUntil by remember { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // The effect restarts whenever lockedUntil changes. It refreshes now every second until the
    // deadline passes, then takes one final reading so secondsLeft reaches 0 and the entry
    // unlocks.
    LaunchedEffect(lockedUntil) {
        while (lockedUntil > System.currentTimeMillis()) {
            now = System.currentTimeMillis()
            delay(1000L)
        }
        now = System.currentTimeMillis()
    }
    // Rounds up to whole seconds. For example, 1500 ms left gives (1500+999)/1000 = 2, and a
    // deadline 200 ms in the past is clamped to 0.
    val secondsLeft = ((lockedUntil - now + 999) / 1000).coerceAtLeast(0)
    var forgotten by remember { mutableStateOf(false) }

    Surface(modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // The spacer keeps the heading at the same height when there is no back action.
            if (onBack != null) TopBar("", onBack) else Spacer(Modifier.height(64.dp))
            PinEntry(locked = secondsLeft > 0, onSubmit = { entered ->
                when (val result = graph.lock.unlock(entered)) {
                    is AppLock.Result.Ok -> { onUnlocked(); null }
                    is AppLock.Result.Wrong -> {
                        // Tries are pluralised; for example 1 reads "1 try before a pause". When
                        // none remain, the message warns that a pause begins.
                        val tries = result.triesBeforeLockout
                        if (tries > 0) "Wrong PIN. $tries ${plural(tries, "try", "tries")} before a pause."
                        else "Wrong PIN. A longer pause starts now."
                    }
                    is AppLock.Result.LockedOut -> {
                        // Setting the deadline restarts the countdown effect, which locks the pad
                        // through secondsLeft.
                        lockedUntil = System.currentTimeMillis() + result.retryAfterMs
                        "Try again in ${(result.retryAfterSeconds + 59) / 60} min."
                    }
                }
            }, header = { error ->
                Text(
                    when {
                        // Minutes round up: 61 seconds gives (61+59)/60 = 2 minutes, and 60
                        // seconds gives 1 minute.
                        secondsLeft > 0 -> "Try again in ${(secondsLeft + 59) / 60} ${plural(((secondsLeft + 59) / 60).toInt(), "minute", "minutes")}"
                        else -> "Private."
                    },
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    error ?: reason,
                    color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp, start = 24.dp, end = 24.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }, modifier = Modifier.padding(bottom = 16.dp))
            Box(Modifier.fillMaxWidth().padding(bottom = 16.dp), contentAlignment = Alignment.Center) {
                // Opens only the explanation dialog below; it does not change the lock.
                AppButton("Forgot PIN?", { forgotten = true }, style = ButtonStyle.Quiet)
            }
        }
    }

    // Shown above the prompt until dismissed or confirmed; both paths reset forgotten.
    if (forgotten) {
        AlertDialog(
            onDismissRequest = { forgotten = false },
            title = { Text("There is no way to recover a forgotten PIN.") },
            text = {
                Text(
                    "The PIN is hashed on the device and was never sent anywhere. The way forward is to " +
                        "reinstall the app from Google Play. That wipes everything on this device: routes, " +
                        "cards, receipts, learned phrasings, and automation settings. Google Play backups " +
                        "restore on the next install if your phone restores them."
                )
            },
            confirmButton = { AppButton("OK", { forgotten = false }, style = ButtonStyle.Quiet) }
        )
    }
}

/**
 * New PIN, entered twice. When one is already set the current PIN is checked first.
 */
@Composable
fun SetPinFlow(
    modifier: Modifier = Modifier,
    hasCurrent: Boolean = false,
    title: String = "Choose a PIN",
    onDone: () -> Unit
) {
    val graph = LocalContext.current.graph
    // Starts by verifying the existing PIN only when hasCurrent is set.
    var step by remember { mutableStateOf(if (hasCurrent) PinStep.CURRENT else PinStep.NEW) }
    var first by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    // Maps steps to "Step n of total". With a current PIN, CURRENT, NEW and REPEAT are 1, 2 and 3;
    // without one, NEW and REPEAT are 1 and 2.
    val total = if (hasCurrent) 3 else 2
    val position = when (step) {
        PinStep.CURRENT -> 1
        PinStep.NEW -> if (hasCurrent) 2 else 1
        PinStep.REPEAT -> total
    }

    // A fresh entry per step, so the typed digits and the error start over.
    key(step) {
        PinEntry(locked = false, onSubmit = { entered ->
            when (step) {
                // Only an Ok result advances to NEW. Wrong and LockedOut results return messages,
                // so PinEntry shakes and clears.
                PinStep.CURRENT -> when (val result = graph.lock.unlock(entered)) {
                    is AppLock.Result.Ok -> { step = PinStep.NEW; null }
                    is AppLock.Result.Wrong -> "Wrong PIN. ${result.triesBeforeLockout} tries left before a pause."
                    is AppLock.Result.LockedOut -> "Too many wrong PINs. Try again later."
                }

                PinStep.NEW -> {
                    // A rejected PIN shakes with the length hint. An accepted one is kept in
                    // first, any earlier mismatch notice is cleared, and the flow moves to REPEAT.
                    if (!PinHasher.isValidPin(entered)) "Use 4 to 12 digits."
                    else { first = entered; notice = null; step = PinStep.REPEAT; null }
                }

                PinStep.REPEAT -> {
                    // A mismatch returns null, so there is no shake. The message travels through
                    // notice, because the new entry created for NEW starts with no error and shows
                    // notice in its place.
                    if (entered != first) {
                        first = ""
                        notice = "The PINs didn't match. Choose the PIN again."
                        step = PinStep.NEW
                        null
                    } else {
                        // The PIN is stored before onDone, so the caller sees it already set.
                        graph.lock.setPin(entered)
                        onDone()
                        null
                    }
                }
            }
        }, header = { error ->
            Text(
                when (step) {
                    PinStep.CURRENT -> "Enter your current PIN"
                    PinStep.NEW -> title
                    PinStep.REPEAT -> "Repeat the PIN"
                },
                style = MaterialTheme.typography.titleLarge
            )
            val message = error ?: notice
            Text(
                message ?: if (total > 1) "Step $position of $total · 4 to 12 digits" else "4 to 12 digits",
                color = if (message != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp, start = 24.dp, end = 24.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }, modifier = modifier)
    }
}
