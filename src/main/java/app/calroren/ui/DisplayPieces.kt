package app.calroren.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** The empty QR card: what to add, and the two ways to add it into slot 0. */
@Composable
fun addFirstQrContent(onPickQr: (index: Int, scan: Boolean) -> Unit) {
    Text("Add your payment QR", style = MaterialTheme.typography.titleMedium)
    Hint(
        "Use the static PayMV QR from your bank app. Customers scan it on the counter display.",
        Modifier.padding(top = 4.dp, bottom = 12.dp),
    )
    PrimaryButton("Upload QR image", icon = Icons.Filled.AddPhotoAlternate) { onPickQr(0, false) }
    Spacer(Modifier.height(8.dp))
    SecondaryButton("Scan with camera", icon = Icons.Filled.QrCodeScanner) { onPickQr(0, true) }
}

/** The logo (or "No logo") with Upload/Replace, and Remove when there is one. */
@Composable
fun logoContent(bitmap: ImageBitmap?, onUpload: () -> Unit, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        val frame = Modifier.size(80.dp).clip(RoundedCornerShape(10.dp))
        if (bitmap != null) {
            Image(bitmap, contentDescription = "Logo", modifier = frame, contentScale = ContentScale.Fit)
        } else {
            Box(frame.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                Text(
                    "No logo",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Column(Modifier.weight(1f)) {
            Hint("Shown at the top of the counter display.")
            Row {
                AppButton(if (bitmap == null) "Upload" else "Replace", onUpload, style = ButtonStyle.Quiet)
                if (bitmap != null) AppButton("Remove", onRemove, style = ButtonStyle.Destructive)
            }
        }
    }
}

/** The welcome and thank-you lines and the show-names switch, edited as drafts. */
@Composable
fun messagesContent(
    welcome: String,
    greeting: String,
    showNames: Boolean,
    onWelcome: (String) -> Unit,
    onGreeting: (String) -> Unit,
    onShowNames: (Boolean) -> Unit,
) {
    OutlinedTextField(
        value = welcome,
        onValueChange = { onWelcome(it.take(120)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Welcome line") },
        minLines = 2,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = greeting,
        onValueChange = { onGreeting(it.take(120)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Thank-you line") },
        minLines = 2,
    )
    SwitchRow(label = "Show account holder names", checked = showNames, onChange = onShowNames)
}
