/*
 * Runs both ends of QR pairing in Compose. On the owner phone, rememberPairCounter returns a click
 * action that opens the ZXing scanner, or first a join prompt. It feeds the scanned text into an
 * OwnerPairing session and shows that session's PairingState in a full-screen dialog while the
 * session is held. On the counter, CounterPairingPanel owns a CounterPairing session keyed to the
 * relay settings. It renders the session's state as a QR image, the six-box CodeEntry, a done page
 * or a failure, and starts a fresh session by bumping startId. KeepAliveService is started through
 * the owner session's onChange callback and when the counter reaches Done.
 */
package app.calroren.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.Edition
import app.calroren.graph
import app.calroren.data.AppSettings
import app.calroren.link.CounterPairing
import app.calroren.link.OwnerPairing
import app.calroren.link.PairingState
import app.calroren.service.KeepAliveService
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/** The device name, or the phone model when it is blank. */
fun AppSettings.displayName(): String =
    deviceName.ifBlank { Build.MODEL ?: "Android phone" }

/**
 * Owner side of pairing: scans the counter's QR code and runs [OwnerPairing] on the
 * result. Returns the action that starts the scan; with no relay token and a site URL
 * set, it first shows a join dialog.
 */
@Composable
fun rememberPairCounter(settings: AppSettings): () -> Unit {
    val context = LocalContext.current
    val graph = context.graph
    // Holds the live owner session. The dialog below exists only while this is non-null, and
    // clearing it is how every exit path closes the dialog.
    var pairing by remember { mutableStateOf<OwnerPairing?>(null) }
    // Set by "Scan again". The scanner is launched from an effect further down, after launchScan
    // has been defined.
    var again by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val launcher =
        rememberLauncherForActivityResult(ScanContract()) { result ->
            val raw = result.contents ?: return@rememberLauncherForActivityResult
            // Each successful scan replaces any previous session with a new one that is started at
            // once. A blank relay token is passed as a null ownerId rather than an empty string.
            pairing =
                OwnerPairing(
                    raw = raw,
                    ownerName = settings.displayName(),
                    ownerId = settings.relayToken.ifBlank { null },
                    relayUrl = settings.relayServer,
                    pairings = graph.pairings,
                    scope = graph.scope,
                    onChange = { KeepAliveService.start(context) },
                ).also { it.start() }
        }

    pairing?.let { p ->
        val state by p.state.collectAsStateWithLifecycle()
        val snackbar = LocalSnackbar.current
        // Cancels the session and drops it, so the next recomposition removes the whole dialog.
        // Used for dismiss and for every page's back action.
        val cancel = {
            p.cancel()
            pairing = null
        }
        // Leaving composition (a recreated activity, say) ends the session too.
        DisposableEffect(p) { onDispose { p.cancel() } }
        // Keyed on the session, so the snackbar shows once per completed pairing. The Done page
        // stays, with its code, until the user goes back.
        if (state is PairingState.Done) {
            LaunchedEffect(p) {
                // Launched in the composable's outer scope, not the effect's own. Going back sets
                // pairing to null, which removes this effect and would cancel a suspended
                // showSnackbar running inside it.
                scope.launch { snackbar.showSnackbar("Counter device paired") }
            }
        }
        // Clicks outside do not close the dialog; only a dismiss request or a page's back action
        // does, and both cancel the session.
        Dialog(
            onDismissRequest = cancel,
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
        ) {
            when (val s = state) {
                is PairingState.Failed ->
                    Page(title = "Pairing failed", onBack = cancel) {
                        Column(
                            Modifier.fillMaxWidth().weight(1f),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            AppMark(Icons.Filled.Warning, toneColor(Tone.Error))
                            Spacer(Modifier.height(16.dp))
                            Text(
                                s.message,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Spacer(Modifier.height(24.dp))
                            // Only raises the flag. The failed session stays in place until the
                            // rescan delivers a result, which then replaces it.
                            PrimaryButton("Scan again") { again = true }
                        }
                    }
                is PairingState.Done ->
                    Page(title = "Paired", onBack = cancel) {
                        Column(
                            Modifier.fillMaxWidth().weight(1f),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            AppMark(Icons.Filled.Check, toneColor(Tone.Ok))
                            Spacer(Modifier.height(16.dp))
                            Text(
                                "Paired",
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            // The six digits the counter's user types to confirm the pairing.
                            s.code?.let {
                                Spacer(Modifier.height(16.dp))
                                Text(it, fontFamily = FontFamily.Monospace, fontSize = 40.sp, letterSpacing = 6.sp)
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "The counter verifies this code in a moment. If it shows a " +
                                    "different number, remove it and repair.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                else ->
                    Page(title = "Pair a counter device", onBack = cancel) {
                        Box(Modifier.fillMaxWidth().weight(1f)) {
                            CircularProgressIndicator(Modifier.align(Alignment.Center))
                        }
                    }
            }
        }
    }

    // Restricts the scanner to QR codes, turns the beep off and leaves rotation free.
    val launchScan = {
        launcher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Scan the pairing code on the counter device")
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }
    // Clearing the flag inside the effect drops the effect from composition. Because it is keyed
    // on Unit, a later "Scan again" composes it afresh and it runs again.
    if (again) LaunchedEffect(Unit) {
        again = false
        launchScan()
    }
    // Controls the join prompt. Dismissing it only hides it, while "Scan anyway" hides it and goes
    // straight to the scanner.
    val joinFirst = remember { mutableStateOf(false) }
    if (joinFirst.value) {
        Dialog(
            onDismissRequest = { joinFirst.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Page {
                Text(
                    "Join your shop first",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    "${settings.displayName()} isn't connected to your shop yet. You can still scan the counter's code now.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                PrimaryButton("Scan anyway") {
                    joinFirst.value = false
                    launchScan()
                }
            }
        }
    }
    // Decides per click. With relayToken blank and a non-empty site URL, the prompt is shown. With
    // a token such as "abc", or with an empty site URL, the scanner opens directly.
    return {
        if (settings.relayToken.isBlank() && Edition.siteUrl.isNotEmpty()) {
            joinFirst.value = true
        } else {
            launchScan()
        }
    }
}

/**
 * Counter side of pairing: shows a QR code for the owner phone to scan, then the
 * code entry. [onPaired] runs once pairing is done.
 */
@Composable
fun CounterPairingPanel(settings: AppSettings, onPaired: () -> Unit = {}) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    // Mirrors the session created in the effect below so that composition can read its state. It
    // stays null when the relay URL is not https.
    var counter by remember { mutableStateOf<CounterPairing?>(null) }
    var renameOpen by remember { mutableStateOf(false) }
    // Bump to start a fresh pairing (an expired code, or a failure's "Try again").
    var startId by remember { mutableIntStateOf(0) }
    val relayUrl = settings.relayServer
    val relayId = settings.relayToken
    val counterName = settings.displayName()
    // Any change to startId, relay URL, relay token or display name cancels the old session in
    // onDispose and starts a new one. A rename that reaches these settings therefore also replaces
    // the QR code.
    DisposableEffect(startId, relayUrl, relayId, counterName) {
        // Only an https relay gets a pairing session; otherwise the settings banner shows.
        val c =
            if (relayUrl.startsWith("https://")) {
                CounterPairing(relayUrl, relayId, counterName, graph.pairings, graph.scope)
                    .also { it.start() }
            } else {
                null
            }
        counter = c
        onDispose { c?.cancel() }
    }
    val current = counter
    // Null whenever there is no session, which selects the settings banner below.
    val state = current?.state?.collectAsStateWithLifecycle()?.value

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        when (val s = state) {
            null -> {
                Banner(
                    "This counter's connection settings are wrong. Send Tillwise a message from Help and support.",
                    Tone.Error,
                )
            }
            is PairingState.ShowCode -> {
                // Re-encode only when the code changes.
                val qr = remember(s.qr) { BarcodeEncoder().encodeBitmap(s.qr, BarcodeFormat.QR_CODE, 720, 720) }
                Image(
                    qr.asImageBitmap(),
                    contentDescription = "Pairing code",
                    modifier =
                        Modifier
                            .size(240.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .padding(10.dp),
                )
                Text(
                    "On the owner phone: Counter devices › Pair a counter device, then scan this code.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                NameRow(counterName) { renameOpen = true }
                Hint("A new code appears every 5 minutes. Don't let others photograph it.")
            }
            is PairingState.EnterCode -> {
                // Passes the six typed digits to the current session. Nothing is sent while there
                // is no session.
                CodeEntry(s) { current?.submitCode(it) }
            }
            is PairingState.Done -> {
                // Start the keep-alive service, then report the pairing.
                LaunchedEffect(current) {
                    // Keyed on the session object, so a recomposition while Done does not start
                    // the service or call onPaired a second time.
                    KeepAliveService.start(context)
                    onPaired()
                }
                AppMark(Icons.Filled.Check, toneColor(Tone.Ok))
                Text("Paired", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Payments from the owner phone will be announced here. The QR and logo arrive in a moment.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            is PairingState.Failed -> {
                // An expired code restarts pairing on its own; other failures wait for "Try again".
                if (s.message.contains("expired")) {
                    // Keyed on the failed session, so startId rises by one per expiry. The restart
                    // runs through the DisposableEffect above.
                    LaunchedEffect(current) { startId++ }
                } else {
                    Banner(s.message, Tone.Error)
                    // Starts a fresh session the same way an expiry does, but only when tapped.
                    PrimaryButton("Try again") { startId++ }
                    NameRow(counterName) { renameOpen = true }
                }
            }
            // Any other state is still in progress.
            else -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Preparing…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    if (renameOpen) {
        // The dialog opens prefilled with the stored deviceName, not the model fallback. Saving
        // runs in this panel's scope through the settings store. The panel reads the new name from
        // the settings it is given.
        TextInputDialog(
            "Device name",
            "This device's name (e.g. Shop counter)",
            settings.deviceName,
            "Save",
            onConfirm = { name -> scope.launch { graph.settings.setDeviceName(name) } },
            onDismiss = { renameOpen = false },
        )
    }
}

/** The counter's name with an edit action; tap to rename. */
@Composable
private fun NameRow(name: String, onEdit: () -> Unit) {
    // The edit icon has no content description because the row's title and subtitle already name
    // the action.
    SectionCard {
        ListRow(
            headline = name,
            supporting = "Shown on the owner phone",
            icon = Icons.Filled.Devices,
            onClick = onEdit,
            trailing = { Icon(Icons.Filled.Edit, contentDescription = null) },
        )
    }
}

/**
 * Six code boxes filled from the on-screen [PinPad]; submits once all six digits
 * are in.
 */
@Composable
private fun CodeEntry(
    code: PairingState.EnterCode,
    onSubmit: (String) -> Unit,
) {
    // Holds up to six typed digits. It is kept local so the session sees only a complete code.
    var draft by remember { mutableStateOf("") }
    // Empties the boxes whenever a new EnterCode value arrives, so an error is shown over empty
    // boxes.
    LaunchedEffect(code) { draft = "" }
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "Type the code shown on ${code.peerName}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            repeat(6) { i ->
                val cursor = i == draft.length
                Box(
                    modifier =
                        Modifier
                            .size(width = 44.dp, height = 56.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .border(
                                width = if (cursor) 2.dp else 1.dp,
                                color =
                                    when {
                                        // An error tints the boxes only until the user starts retyping.
                                        code.error != null && draft.isEmpty() -> MaterialTheme.colorScheme.error
                                        cursor -> MaterialTheme.colorScheme.primary
                                        else -> MaterialTheme.colorScheme.outline
                                    },
                                shape = RoundedCornerShape(12.dp),
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Boxes past the typed length read as empty, because getOrNull returns null
                    // there.
                    Text(draft.getOrNull(i)?.toString().orEmpty(), fontFamily = FontFamily.Monospace, fontSize = 24.sp)
                }
            }
        }
        // The error line stays visible while the user retypes, even though the box tint has
        // already cleared.
        code.error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium) }
        // onDigit ignores input after six digits. onSubmit checks the length again, so a confirm
        // arriving with a short draft is dropped rather than submitted.
        PinPad(
            enabled = true,
            submitEnabled = draft.length == 6,
            onDigit = { if (draft.length < 6) draft += it },
            onDelete = { draft = draft.dropLast(1) },
            onClear = { draft = "" },
            onSubmit = { if (draft.length == 6) onSubmit(draft) },
            submitLabel = "Pair",
        )
    }
}
