package app.calroren.ui

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.calroren.AppGraph
import app.calroren.Edition
import app.calroren.core.RulesState
import app.calroren.data.AppSettings
import app.calroren.graph
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "12.5" as 1250 minor units; blank or unreadable text is 0. */
private fun minorOf(text: String): Long =
    text.trim().toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.DOWN)?.toLong()
        ?.coerceAtLeast(0) ?: 0L

/** 1250 minor units as "12.5"; 0 is an empty field. */
private fun amountText(minor: Long): String =
    if (minor <= 0) "" else BigDecimal.valueOf(minor, 2).stripTrailingZeros().toPlainString()

/** The amount floor and the say-twice amount, typed in MVR. */
@Composable
fun AmountRows(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    // Drafted locally so a half-typed "12." stays as typed; each keystroke stores the parsed value.
    var from by remember { mutableStateOf(amountText(settings.minAmountMinor)) }
    var twice by remember { mutableStateOf(amountText(settings.repeatAboveMinor)) }
    Field(from, { v ->
        from = v.filter { it.isDigit() || it == '.' }.take(10)
        val minor = minorOf(from)
        onUpdate { it.copy(minAmountMinor = minor) }
    }, "Only announce from (MVR)", keyboardType = KeyboardType.Decimal)
    Hint("Smaller payments are neither counted nor spoken. Empty: every amount.")
    Spacer(Modifier.height(8.dp))
    Field(twice, { v ->
        twice = v.filter { it.isDigit() || it == '.' }.take(10)
        val minor = minorOf(twice)
        onUpdate { it.copy(repeatAboveMinor = minor) }
    }, "Say twice from (MVR)", keyboardType = KeyboardType.Decimal)
    Hint("Payments of this amount or more are said twice. Empty: off.")
}

/** Which accounts count, who speaks, unclear messages and diagnostic copies. */
@Composable
fun AnnounceRules(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    val hasCounters = LocalContext.current.graph.link.hasCounters()
    SwitchRow(
        label = "Announce every account",
        checked = settings.announceAllAccounts,
        onChange = { v -> onUpdate { it.copy(announceAllAccounts = v) } },
        help = "Ignores the account list above.",
    )
    // Without counters this phone always speaks, so the switch only shows with counters paired.
    if (hasCounters) {
        RowDivider()
        SwitchRow(
            label = "Speak on this phone too",
            checked = settings.speakLocally,
            onChange = { v -> onUpdate { it.copy(speakLocally = v) } },
            help = "The paired counters announce payments as well.",
        )
    }
    RowDivider()
    SwitchRow(
        label = "Read unclear bank messages aloud",
        checked = settings.readRawFallback,
        onChange = { v -> onUpdate { it.copy(readRawFallback = v) } },
        help = "When the amount can't be read, the message itself is read out.",
    )
    RowDivider()
    SwitchRow(
        label = "Keep a copy of bank notifications for diagnostics",
        checked = settings.recordSamples,
        onChange = { v -> onUpdate { it.copy(recordSamples = v) } },
        help = "Kept on this phone only. See Diagnostics.",
    )
}

/** One switch per bank in the rules; its note says when it reads SMS. */
@Composable
fun BankRows(banks: List<BankOption>, settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    banks.forEachIndexed { index, bank ->
        if (index > 0) RowDivider()
        SwitchRow(
            label = bank.name,
            checked = bank.id in settings.enabledBanks,
            onChange = { on ->
                onUpdate { s -> s.copy(enabledBanks = if (on) s.enabledBanks + bank.id else s.enabledBanks - bank.id) }
            },
            help = bank.note,
        )
    }
}

/** The warning when no payment arrives for a while inside opening hours. */
@Composable
fun NoPaymentRows(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    SwitchRow(
        label = "Warn when no payment arrives",
        checked = settings.heartbeatEnabled,
        onChange = { v -> onUpdate { it.copy(heartbeatEnabled = v) } },
        help = "Inside opening hours, after the hours of silence chosen below.",
    )
    // Turning the warning off only hides the times; they keep their values.
    if (settings.heartbeatEnabled) {
        RowDivider()
        TimeRow("Open from", settings.openStart) { v -> onUpdate { it.copy(openStart = v) } }
        RowDivider()
        TimeRow("Open until", settings.openEnd) { v -> onUpdate { it.copy(openEnd = v) } }
        RowDivider()
        Text("Warn after (hours)", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 8.dp))
        SegmentedChoice(
            (1..6).map { it to "$it" },
            settings.silenceHours.coerceIn(1, 6),
            { h -> onUpdate { it.copy(silenceHours = h) } },
            Modifier.padding(vertical = 8.dp),
        )
    }
}

/** Which rules are in use: their source, the banks and the SMS apps they read. */
@Composable
fun RulesSummary(state: RulesState) {
    Text(if (state.isCustom) "Your own rules" else "Built-in rules", style = MaterialTheme.typography.titleMedium)
    Text(
        "Banks: " + state.rules.banks.joinToString { it.name },
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 4.dp),
    )
    if (state.rules.smsApps.isNotEmpty()) {
        Hint("SMS apps: " + state.rules.smsApps.joinToString(), Modifier.padding(top = 4.dp))
    }
}

/** An https link to a rules file and its Download button; [onResult] gets the outcome text. */
@Composable
fun RulesUrlField(graph: AppGraph, url: String, onUrlChange: (String) -> Unit, onResult: (String?) -> Unit) {
    Field(url, onUrlChange, "Rules link (https://…)", keyboardType = KeyboardType.Uri)
    Spacer(Modifier.height(8.dp))
    ActionButton(
        "Download",
        onClick = { onResult(graph.rules.download(url)) },
        enabled = url.isNotBlank(),
    )
}

/** Opens the file picker for a rules file; the caller's launcher installs it. */
@Composable
fun ImportRows(pick: ActivityResultLauncher<Array<String>>, graph: AppGraph, context: Context) {
    ListRow(
        headline = "Import from a file",
        supporting = "A rules file (.json) on this phone",
        icon = Icons.Filled.UploadFile,
        onClick = { pick.launch(arrayOf("application/json", "text/plain", "*/*")) },
    )
}

/**
 * Joins the shop's relay service: the site hands back a token (and maybe a server), which is
 * stored in the settings. Shows the connection once there is a token.
 */
@Composable
fun JoinRelayCard(settings: AppSettings) {
    val graph = LocalContext.current.graph
    SectionCard(padding = PaddingValues(16.dp)) {
        when {
            settings.relayToken.isNotBlank() -> StatusLabel("Connected to your shop", Tone.Ok)
            Edition.siteUrl.isEmpty() -> Hint("No shop service is set for this app.")
            else -> {
                Hint("Connects this phone to your shop so paired counters get payments. No codes to type.")
                Spacer(Modifier.height(12.dp))
                ActionButton("Connect", onClick = {
                    // A failure becomes the snackbar text through ActionButton.
                    val answer = withContext(Dispatchers.IO) {
                        runCatching { graph.relay.join(Edition.siteUrl, settings.displayName()) }
                            .getOrElse { throw IOException("Could not connect: ${it.message}", it) }
                    }
                    graph.settings.update { s ->
                        val server = answer.server?.takeIf { it.isNotBlank() } ?: s.relayServer
                        s.copy(relayToken = answer.token, relayServer = server)
                    }
                })
            }
        }
    }
}
