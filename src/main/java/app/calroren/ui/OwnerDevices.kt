/*
 * Shows the phone's owner-side counter pairings and lets the owner pair, resend to, rename or
 * unpair them. DevicesRoute maps the pairings flow from the app graph into CounterDevice rows and
 * keeps which device a rename or unpair dialog targets. It then passes the rows and id-based
 * callbacks to DevicesContent. A pick in a row's menu either sets a dialog target or starts a
 * coroutine. The private suspend helpers then call the pairing store and link and report the
 * result in the shared snackbar.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.calroren.AppGraph
import app.calroren.graph
import app.calroren.data.AppSettings
import app.calroren.link.PairingSide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Counter devices this phone is paired with as the owner. */
@Composable
fun DevicesRoute(settings: AppSettings, onBack: () -> Unit) {
    val graph = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    // Collected with lifecycle awareness, so updates pause while the screen is below STARTED. The
    // list recomposes whenever a pairing is added, renamed, removed or changes delivery state.
    val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
    var renameId by remember { mutableStateOf<String?>(null) }
    // A non-null target opens the matching dialog below. The two targets are separate, so each
    // dialog shows and hides on its own.
    var unpairTarget by remember { mutableStateOf<CounterDevice?>(null) }
    var renameTarget by remember { mutableStateOf<CounterDevice?>(null) }
    val snackbar = LocalSnackbar.current
    val onPair = rememberPairCounter(settings)
    // Only pairings where this phone is the owner become rows. Both whens check the cases in the
    // same order, so text and tone agree. An error wins over a past delivery: lastError set with
    // lastDeliveredAt 1000 gives the retry text and Tone.Error, while no error and lastDeliveredAt
    // 0 gives the waiting text and Tone.Neutral.
    val devices = pairings.filter { it.side == PairingSide.OWNER }.map { p ->
        CounterDevice(
            id = p.id,
            name = p.peerName,
            status = when {
                p.lastError != null -> "Can't reach EasyPOS. Retrying"
                p.lastDeliveredAt > 0L -> "Sent ${timeText(p.lastDeliveredAt)}"
                else -> "Waiting for first sync"
            },
            statusTone = when {
                p.lastError != null -> Tone.Error
                p.lastDeliveredAt > 0L -> Tone.Ok
                else -> Tone.Neutral
            },
        )
    }
    // Launched on the composition's scope, so a resend still in progress is cancelled if the
    // screen leaves composition. The lambda is rebuilt only when scope, graph or snackbar change.
    val onResend: (String) -> Unit = remember(scope, graph, snackbar) {
        { id: String -> scope.launch { resendPairing(graph, id, snackbar) } }
    }
    // These callbacks only look up the row by id and store it, which opens a dialog. An id missing
    // from the current list stores null and opens nothing.
    val onUnpair = remember(devices) { { id: String -> unpairTarget = devices.find { it.id == id } } }
    val onRename = remember(devices) { { id: String -> renameTarget = devices.find { it.id == id } } }
    DevicesContent(devices, renameId, onBack, onPair, onResend, onUnpair, onRename)
    renameTarget?.let { device ->
        TextInputDialog(
            title = "Rename counter",
            label = "Name",
            initial = device.name,
            confirmLabel = "Save",
            onConfirm = remember(scope, graph, device) {
                { name: String -> scope.launch(Dispatchers.IO) { renameDevice(graph, device, name) } }
            },
            onDismiss = remember { { renameTarget = null } },
        )
    }
    unpairTarget?.let { device ->
        ConfirmDialog(
            title = "Unpair ${device.name}?",
            message = "It stops getting payments, the QR and the logo straight away. You can pair it again later.",
            confirmLabel = "Unpair",
            onConfirm = remember(scope, graph, device, snackbar) {
                { scope.launch { unpairDevice(graph, device, snackbar) } }
            },
            onDismiss = remember { { unpairTarget = null } },
        )
    }
}

@Composable
fun DevicesContent(
    devices: List<CounterDevice>,
    renameId: String?,
    onBack: () -> Unit,
    onPair: () -> Unit,
    onResend: (String) -> Unit,
    onUnpair: (String) -> Unit,
    onRename: (String) -> Unit = {},
) = Page(
    actions = {
        PrimaryButton("Pair a counter device", icon = Icons.Filled.Add, onClick = onPair)
    },
) {
    TopBar("Counter devices", onBack)
    if (devices.isNotEmpty()) {
        SectionCard(padding = PaddingValues(start = 16.dp, end = 4.dp)) {
            // The menu's open state is remembered by position in this loop, not by device id, so
            // it belongs to a row slot.
            devices.forEach { d ->
                val menu = remember { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.name, style = MaterialTheme.typography.bodyLarge)
                        Text(d.status, style = MaterialTheme.typography.bodySmall)
                    }
                    Box {
                        IconButton(onClick = { menu.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "More")
                        }
                        // The enclosing Box anchors the dropdown to the icon button. Tapping
                        // outside the menu sets it back to closed.
                        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                            DeviceMenu(menu, d, onResend, onRename, onUnpair)
                        }
                    }
                }
            }
        }
        Hint("Payments, the QR, the logo and the messages go to every paired counter, encrypted.", Modifier.padding(horizontal = 4.dp))
    } else {
        // With no owner pairings, this explanatory card replaces both the list and the hint.
        SectionCard(padding = PaddingValues(20.dp)) {
            Text("No counter devices yet", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(6.dp))
            Text(
                "Pair an EasyPOS counter here and order payments go to the cloud. It stays just as you set it.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Sends the QR, display config and logo to one counter again and says whether it arrived. */
private suspend fun resendPairing(graph: AppGraph, id: String, snackbar: SnackbarHostState) {
    // Reads the latest pairing snapshot for the name. It falls back to a generic phrase when the
    // id is no longer present.
    val name = graph.pairings.pairings.value.find { it.id == id }?.peerName ?: "the counter"
    // The message depends on the Boolean that resend returns. showSnackbar suspends until the
    // snackbar is dismissed or times out.
    snackbar.showSnackbar(
        if (graph.link.resend(id)) "Sent again to $name"
        else "Couldn't reach $name. It retries by itself."
    )
}

/** Stores a new name for a counter; the list shows it at once. */
private fun renameDevice(graph: AppGraph, device: CounterDevice, name: String) {
    graph.pairings.rename(device.id, name)
}

/** Tells the counter it is unpaired, then forgets the pairing. */
private suspend fun unpairDevice(graph: AppGraph, device: CounterDevice, snackbar: SnackbarHostState) {
    // The unpair message goes out before removal because it needs the stored pairing record. If
    // that record is already gone, nothing is sent and remove still runs.
    graph.pairings.pairings.value.find { it.id == device.id }?.let { graph.link.sendUnpair(it) }
    graph.pairings.remove(device.id)
    // Uses the name captured in the row, so the message still has it after the pairing is deleted.
    snackbar.showSnackbar("${device.name} unpaired")
}
