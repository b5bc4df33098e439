/*
 * Builds a diagnostics screen that shows phone and setup state, recorded notification samples, a
 * tester that runs pasted text through the payment parser, and bank app certificate fingerprints
 * with their trust status. DiagnosticsScreen collects the recent samples and settings status flows
 * from the app graph with lifecycle-aware collection. It lays out the report, ParserTester,
 * BankAppsCard and the sample list in one scrolling column. ParserTester and BankAppsCard each
 * collect graph.rules.state themselves, so both recompose when the rules change. Clearing samples
 * and resetting bank trust are launched on coroutine scopes remembered by the composition.
 */
package app.calroren.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.graph
import app.calroren.core.Money
import app.calroren.core.ParseResult
import app.calroren.data.AppSettings
import app.calroren.data.SampleEntity
import app.calroren.service.ErrorLog
import app.calroren.service.Uptime
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Diagnostics screen: a report about the phone and the setup, the recorded
 * notification samples, the parser tester (paste a notification text — see the
 * verdict without waiting for a real payment) and the bank app certificate check.
 */
@Composable
fun DiagnosticsScreen(settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    // Until the first emission this is an empty list, so the sample section starts empty and its
    // Clear button starts disabled.
    val samples by graph.payments.recentSamples()
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Stays null until the settings flow emits, so every reader goes through a safe call with a 0L
    // fallback.
    val status by graph.settings.status.collectAsStateWithLifecycle(initialValue = null)
    val health = rememberHealth()
    // These remember blocks have no keys, so the start count and last error are read once on entry
    // and do not refresh while the screen stays open.
    val startsLastDay = remember { Uptime.startsLastDay(context) }
    val lastError = remember { ErrorLog.last(context) }
    var showSampleClearConfirm by remember { mutableStateOf(false) }

    // Plain-text summary of the phone and the setup
    fun report(): String = buildString {
        appendLine("EasyPOS Voice diagnostics")
        appendLine("Phone: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
        appendLine("Notification access: " + if (health.notificationAccess) "on" else "OFF")
        appendLine("Notification reader running: " + if (health.readerRunning) "yes" else "NO")
        appendLine("Battery unrestricted: " + if (health.batteryUnrestricted) "yes" else "NO")
        appendLine("Notifications allowed: " + if (health.canPostNotifications) "yes" else "NO")
        // toInt truncates rather than rounds, so a volume of 0.456 is reported as 45%.
        appendLine("Alarm volume: ${(health.alarmVolume * 100).toInt()}%")
        appendLine("Background setup confirmed: " + if (settings.keepRunningConfirmed) "yes" else "no")
        appendLine("App starts in 24 h: $startsLastDay")
        // Passes 0L when status has not arrived yet or has no bank notification time.
        appendLine(lastSeenText(status?.lastBankNotificationAt ?: 0L))
        if (lastError != null) {
            appendLine("Last error: $lastError")
        }
    }

    // With the 0L fallback, the connection line below is shown only once a positive timestamp
    // exists.
    val listenerConnectedAt = status?.listenerConnectedAt ?: 0L

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = onBack) { Text("Back") }
            SectionCard {
                SelectionContainer {
                    Text(report(), style = MaterialTheme.typography.bodySmall)
                }
                if (listenerConnectedAt > 0L) {
                    Text(
                        "Notification reader connected: ${formatTime(listenerConnectedAt)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The safe call means nothing is copied when no clipboard service is returned.
                TextButton(onClick = {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(ClipData.newPlainText("EasyPOS Voice diagnostics", report()))
                }) { Text("Copy diagnostics") }
            }
            ParserTester()
            BankAppsCard(settings)
            SectionCard {
                Text("Recorded notifications", style = MaterialTheme.typography.titleMedium)
                // Rows are composed directly in the scrolling column, so every sample in the list
                // is composed at once.
                samples.forEach { SampleRow(it) }
                // The button only opens the confirmation dialog, and it is disabled when there are
                // no samples.
                TextButton(
                    onClick = { showSampleClearConfirm = true },
                    enabled = samples.isNotEmpty(),
                ) { Text("Clear") }
            }
        }
    }

    // This sits outside the Surface and is composed whenever the flag is set.
    if (showSampleClearConfirm) {
        ConfirmDialog(
            title = "Clear recorded notifications?",
            message = "The recorded samples are deleted. Payments are not affected.",
            confirmLabel = "Clear",
            onConfirm = {
                scope.launch {
                    // Runs on the scope remembered by this composable. Leaving the screen cancels
                    // that scope, which also cancels an unfinished clear.
                    graph.payments.clearSamples()
                }
            },
            onDismiss = { showSampleClearConfirm = false },
        )
    }
}

@Composable
private fun SampleRow(sample: SampleEntity) {
    Column(
        modifier = Modifier.padding(vertical = 6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "${formatTime(sample.timestamp)} · ${sample.packageName}",
            style = MaterialTheme.typography.labelSmall,
        )
        SelectionContainer {
            Text(
                text = sample.text,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        Text(
            text = sample.outcome,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The timestamp is treated as epoch milliseconds. It is formatted with a short date and a medium
 * time in the default locale, and a new formatter is made on each call.
 */
private fun formatTime(at: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(at))

// --- Parser tester ----------------------------------------------------------

@Composable
private fun ParserTester() {
    val context = LocalContext.current
    val graph = context.graph
    val rulesState by graph.rules.state.collectAsStateWithLifecycle()
    var input by remember { mutableStateOf("") }
    // Holds an index into the rules' bank list, not a bank, so the index can outlive a change to
    // the rules.
    var selectedBank by remember { mutableStateOf(0) }

    val banks = rulesState.rules.banks
    // An out-of-range index falls back to the first bank. For example, index 2 with two banks
    // gives null from getOrNull, so the first bank is used. bank is null only when there are no
    // banks.
    val bank = banks.getOrNull(selectedBank) ?: banks.firstOrNull()

    SectionCard(padding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Test the parser", style = MaterialTheme.typography.titleMedium)
            // The selector appears only when there is more than one bank to choose from.
            if (banks.size > 1) {
                SegmentedChoice(banks.mapIndexed { i, b -> i to b.name }, selectedBank, { selectedBank = it })
            }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Notification text") },
            )
            // Nothing is parsed for blank input or when the rules define no bank.
            if (input.isNotBlank() && bank != null) {
                // Recomputed only when the input, the chosen bank or the rules state changes. The
                // current time is read inside, so the timestamp passed to explain is the one from
                // the last recompute.
                val result = remember(input, bank, rulesState) {
                    // The parser is fed the bank's first package, else the rules' first SMS app,
                    // else an empty string. A sender is set only for banks without packages. For
                    // example, a bank with no packages and senders ["X"] is tested as an SMS from
                    // "X" via the first SMS app.
                    val pkg = bank.packages.firstOrNull() ?: rulesState.rules.smsApps.firstOrNull().orEmpty()
                    val sender = if (bank.packages.isEmpty()) bank.smsSenders.firstOrNull().orEmpty() else ""
                    // A fresh parser is taken from the processor on each recompute, so it reflects
                    // the current rules.
                    val parser = graph.processor.parser()
                    parser.explain(pkg, sender, input, System.currentTimeMillis())
                }
                // This when is an expression without an else branch, so it has to cover every
                // ParseResult subtype.
                val text = when (result) {
                    is ParseResult.Payment -> "✅ Payment: " +
                        "${Money.format(result.event.amountMinor, result.event.currency)}" +
                        (result.event.sender?.let { s -> "\nSender: $s" }.orEmpty())
                    is ParseResult.CreditWithoutAmount -> "⚠️ Looks like a credit, but no amount found"
                    is ParseResult.AmbiguousAmount -> "⚠️ Credit with several different amounts: " +
                        "announced as “check the bank app”"
                    is ParseResult.Ignored -> "⛔ Ignored: ${result.reason}"
                }
                Text(text = text, fontWeight = FontWeight.Medium)
            }
        }
    }
}

// --- Bank app check ---------------------------------------------------------

@Composable
private fun BankAppsCard(settings: AppSettings) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    val rulesState by graph.rules.state.collectAsStateWithLifecycle()

    SectionCard(padding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Bank app check", style = MaterialTheme.typography.titleMedium)
            Text(
                "Notifications only count if the bank app is signed with the expected " +
                    "certificate.",
                style = MaterialTheme.typography.bodySmall,
            )
            rulesState.rules.banks.forEach { bank ->
                bank.packages.forEach { pkg ->
                    val fingerprints = remember(pkg) { graph.bankVerifier.certFingerprints(pkg) }
                    // Pinned means the rules carry at least one expected certificate hash. Pinning
                    // takes precedence over the first-seen trust stored in settings.
                    val pinned = bank.certSha256.isNotEmpty()
                    Text("${bank.name} · $pkg", fontWeight = FontWeight.Medium)
                    if (fingerprints == null) {
                        Text(
                            "Not installed (or not visible to this app)",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        SelectionContainer {
                            fingerprints.forEach {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                        // The three cases are checked in order: pinned in the rules, then stored
                        // in settings.trustedBankCerts, then not yet trusted.
                        Text(
                            if (pinned) "Pinned in the rules"
                            else if (pkg in settings.trustedBankCerts) "Trusted since first seen"
                            else "Will be trusted when its first notification arrives",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // Enabled only while some trust is stored. The reset itself runs as a coroutine on
            // this card's scope.
            TextButton(
                onClick = { scope.launch { graph.bankVerifier.reset() } },
                enabled = settings.trustedBankCerts.isNotEmpty(),
            ) { Text("Reset bank app trust") }
            Text(
                "Only reset after the bank really changed its app. Otherwise a " +
                    "fake app could be trusted.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
