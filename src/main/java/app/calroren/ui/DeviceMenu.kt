/*
 * Builds the three overflow actions for one counter row. Each item first sets the shared menuOpen
 * state to false so the dropdown collapses, then passes only the device's id to the matching
 * callback and leaves the action itself to the caller.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The row's overflow menu items; each closes the menu before acting on the device. */
@Composable
internal fun ColumnScope.DeviceMenu(
    menuOpen: MutableState<Boolean>,
    device: CounterDevice,
    onResend: (String) -> Unit,
    onRename: (String) -> Unit,
    onUnpair: (String) -> Unit,
) {
    DropdownMenuItem(text = { Text("Resend") }, onClick = { menuOpen.value = false; onResend(device.id) })
    DropdownMenuItem(text = { Text("Rename") }, onClick = { menuOpen.value = false; onRename(device.id) })
    DropdownMenuItem(text = { Text("Unpair") }, onClick = { menuOpen.value = false; onUnpair(device.id) })
}
