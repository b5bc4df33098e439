/*
 * Builds the owner's counter display screen, which manages up to two static PayMV payment QR
 * codes, a logo and the welcome and greeting messages. DisplayRoute reads AppSettings, turns it
 * into QR slots and owns the image, scan and logo launchers. It hands DisplayContent plain values
 * and callbacks, and DisplayContent only drafts message text and opens sheets and dialogs. Each
 * QR, logo or detail change runs a suspend helper that updates graph.settings first and then
 * pushes to the counters through graph.link. The slot a picker or scan fills is kept in
 * pickingIndex, so it must be set before any QR launcher starts.
 */
package app.calroren.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.calroren.AppGraph
import app.calroren.graph
import app.calroren.core.AccountFilter
import app.calroren.core.BankLabels
import app.calroren.core.PayMvQr
import app.calroren.core.PayMvQrParser
import app.calroren.data.AppSettings
import app.calroren.data.LogoStore

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cap on QR slots: the add button and its hint appear only while the list is shorter than this,
 * and ownerQrSlots never builds more than two.
 */
const val MAX_QRS = 2

/**
 * Stateless screen body: everything persisted arrives as parameters and every change leaves
 * through a callback. Only the three message fields and the open and closed state of sheets and
 * dialogs live here. QR and logo actions apply at once through their callbacks, while message
 * edits wait for Save and send.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DisplayContent(
    qrs: List<QrSlot>,
    saved: DisplayEdits,
    bitmap: ImageBitmap?,
    sentInfo: String?,
    message: String?,
    onBack: () -> Unit,
    onPickQr: (index: Int, scan: Boolean) -> Unit,
    onRemoveQr: (index: Int) -> Unit,
    onMoveQr: (index: Int) -> Unit,
    onEditQr: (index: Int, name: String, number: String, bankLabel: String) -> Unit,
    onUploadLogo: () -> Unit,
    onRemoveLogo: () -> Unit,
    onSave: suspend (DisplayEdits) -> Unit,
) {
    // Message fields are drafted locally and sent as one save.
    var welcome by remember(saved.welcome) { mutableStateOf(saved.welcome) }
    // Keyed on the saved value, so after a save or an outside change the draft restarts from the
    // stored text, and dirty drops back to false.
    var greeting by remember(saved.greeting) { mutableStateOf(saved.greeting) }
    var showNames by remember(saved.showNames) { mutableStateOf(saved.showNames) }
    // Which slot's QR modal is open, or null when closed.
    var pickFor by remember { mutableStateOf<Int?>(null) }
    // Index of the QR whose edit dialog is open; it is read with getOrNull below, so an index left
    // over after the list shrinks shows no dialog.
    var editFor by remember { mutableStateOf<Int?>(null) }
    // Index of the QR awaiting remove confirmation, or null when no confirmation is shown.
    var removeFor by remember { mutableStateOf<Int?>(null) }
    var confirmRemoveLogo by remember { mutableStateOf(false) }
    // Set by requestBack when leaving would drop unsent message edits.
    var askDiscard by remember { mutableStateOf(false) }

    // Rebuilt on every recomposition from the draft fields, so dirty compares the live draft with
    // the saved values.
    val current = DisplayEdits(welcome, greeting, showNames)
    val dirty = current != saved
    // Back asks instead of dropping unsent text.
    val requestBack = { if (dirty) askDiscard = true else onBack() }
    // Skipped in inspection mode, so previews render without a back dispatcher.
    if (!LocalInspectionMode.current) BackHandler(onBack = requestBack)

    // With one QR the card gets the plain title, no bank chip and no Move or Remove action, so a
    // single QR can only be replaced or edited.
    val two = qrs.size > 1
    Page(
        actions = {
            ActionButton(
                text = "Save and send",
                onClick = { onSave(current) },
                icon = Icons.AutoMirrored.Filled.Send,
                // Enabled only while a message edit is pending.
                enabled = dirty,
            )
            if (sentInfo != null) {
                // Shown under the button once a send time exists; DisplayRoute builds the wording.
                Text(
                    sentInfo,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        },
    ) {
        TopBar("Counter display", onBack = requestBack)
        message?.let { Banner(it, Tone.Error) }

        // With no QR yet, only the add-first card is shown, and it calls onPickQr directly.
        if (qrs.isEmpty()) {
            SectionCard(padding = PaddingValues(16.dp)) {
                addFirstQrContent(onPickQr)
            }
        } else {
            SectionTitle("Payment QR codes")
            // Example with two QRs: index 0 is titled "Shown first" with "Move down", and index 1
            // is titled "Shown second" with "Move up".
            qrs.forEachIndexed { index, slot ->
                QrCard(
                    slot = slot,
                    title = if (!two) "Payment QR" else if (index == 0) "Shown first" else "Shown second",
                    showBank = two,
                    onEdit = { editFor = index },
                    onReplace = { pickFor = index },
                    onMove = if (two) ({ onMoveQr(index) }) else null,
                    moveLabel = if (index == 0) "Move down" else "Move up",
                    onRemove = if (two) ({ removeFor = index }) else null,
                )
            }
            if (qrs.size < MAX_QRS) {
                // Opens the sheet for index qrs.size, which is 1 here, and the sheet reads an
                // index at or past the list end as adding rather than replacing.
                AppButton(
                    "Add a second QR (another bank)",
                    { pickFor = qrs.size },
                    style = ButtonStyle.Secondary,
                    icon = Icons.Filled.Add,
                )
                Hint(
                    "With two, the counter shows both side by side. Customers scan the one for their bank.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            } else {
                // Reached only when the list holds MAX_QRS entries.
                Hint(
                    "Up to two. Payments to both accounts are announced: change this under Settings → " +
                        "What to announce.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        }

        SectionTitle("Logo")
        SectionCard(padding = PaddingValues(0.dp)) {
            // The trailing lambda only opens the confirmation, and the logo is removed when that
            // dialog confirms.
            logoContent(bitmap, onUploadLogo) { confirmRemoveLogo = true }
        }

        SectionTitle("Messages")
        SectionCard(padding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)) {
            // Edits change only the local drafts; nothing is stored until Save and send.
            messagesContent(welcome, greeting, showNames,
                onWelcome = { welcome = it }, onGreeting = { greeting = it }, onShowNames = { showNames = it })
        }
    }

    // ---- Modals ----

    pickFor?.let { index ->
        ModalBottomSheet(
            onDismissRequest = { pickFor = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // The sheet closes itself (pickFor = null) before calling onPickQr, so the picker or
            // scanner opens with no sheet left behind.
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Example: with one QR, index 0 gives "Replace this QR" and index 1 gives "Add a
                // second QR".
                Text(
                    if (index < qrs.size) "Replace this QR" else "Add a second QR",
                    style = MaterialTheme.typography.titleLarge,
                )
                Hint(
                    if (index < qrs.size) "Use the static PayMV QR from your bank app."
                    else "Use the static PayMV QR from your other bank's app.",
                )
                PrimaryButton("Upload QR image", onClick = { pickFor = null; onPickQr(index, false) },
                    icon = Icons.Filled.AddPhotoAlternate)
                SecondaryButton("Scan with camera", onClick = { pickFor = null; onPickQr(index, true) },
                    icon = Icons.Filled.QrCodeScanner)
                Hint(
                    "The bank is found from the QR and shown above it on the counter. " +
                        "An account that's already added is refused.",
                )
            }
        }
    }

    // The dialog calls onDismiss itself after onEditQr, which clears editFor.
    editFor?.let { index ->
        qrs.getOrNull(index)?.let { slot ->
            EditQrDialog(slot, onSave = { name, number, bank -> onEditQr(index, name, number, bank) },
                onDismiss = { editFor = null })
        }
    }

    // Wording example: a slot with shown bank "X" reads "The X QR (…)", and one with a blank label
    // reads "The second QR"; the account comes from the QR's number, then the slot name, then an
    // empty string.
    removeFor?.let { index ->
        val slot = qrs.getOrNull(index)
        val which = slot?.shownBank?.takeIf { it.isNotBlank() } ?: "second"
        val acct = slot?.qr?.accountNumber?.let { AccountFilter.short(it) } ?: slot?.name ?: ""
        ConfirmDialog(
            "Remove this QR?",
            "The $which QR ($acct) disappears from the counter displays. The other one stays.",
            "Remove",
            { onRemoveQr(index) },
            { removeFor = null },
        )
    }

    // Confirming hands the callback to DisplayRoute, which deletes the logo and tells the
    // counters.
    if (confirmRemoveLogo) {
        ConfirmDialog(
            "Remove the logo?",
            "It disappears from the counter displays too.",
            "Remove",
            onRemoveLogo,
            { confirmRemoveLogo = false },
        )
    }

    // Confirming leaves through onBack without saving, and cancelling keeps the drafts as they
    // are.
    if (askDiscard) {
        ConfirmDialog(
            "Discard changes?",
            "Your changes to the counter display messages haven't been sent.",
            "Discard",
            onBack,
            { askDiscard = false },
            cancelLabel = "Keep editing",
        )
    }
}

/**
 * One QR slot as a card: an 80 dp preview with title, status and account line, then a row of
 * actions. A null onMove or onRemove hides that button, which is how a single QR loses Move and
 * Remove.
 */
@Composable
private fun QrCard(
    slot: QrSlot,
    title: String,
    showBank: Boolean,
    onEdit: () -> Unit,
    onReplace: () -> Unit,
    onMove: (() -> Unit)?,
    moveLabel: String,
    onRemove: (() -> Unit)?,
) {
    SectionCard(padding = PaddingValues(0.dp)) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            QrImage(slot.qr.payload, 80.dp, Modifier.clip(RoundedCornerShape(10.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The bank chip is shown only when there are two QRs.
                    if (showBank && slot.shownBank.isNotBlank()) BankChip(slot.shownBank)
                    Text(title, style = MaterialTheme.typography.titleMedium)
                }
                // This label is unconditional: every slot reaching this card already parsed, since
                // ownerQrSlots keeps only payloads PayMvQrParser accepted.
                StatusLabel("Genuine PayMV QR", Tone.Ok)
                // The stored number is appended only when AccountFilter.isValid accepts it;
                // otherwise only the name shows.
                Hint(slot.name + (slot.number.takeIf { AccountFilter.isValid(it) }
                    ?.let { " · ${AccountFilter.short(it)}" } ?: ""))
            }
        }
        RowDivider()
        Row(
            Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppButton("Edit", onEdit, style = ButtonStyle.Quiet)
            AppButton("Replace", onReplace, style = ButtonStyle.Quiet)
            if (onMove != null) AppButton(moveLabel, onMove, style = ButtonStyle.Quiet)
            // Pushes Remove to the far end of the row, away from the quiet actions.
            Spacer(Modifier.weight(1f))
            if (onRemove != null) AppButton("Remove", onRemove, style = ButtonStyle.Destructive)
        }
    }
}

/**
 * Small pill with the bank label, shown above a QR when two QRs are on display.
 */
@Composable
fun BankChip(label: String) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Edit one QR's account name, number and bank label. A name or number that
 * differs from the QR only shows a warning: money always goes to the QR's
 * account. A bank label equal to the QR's own is saved as empty. */
@Composable
private fun EditQrDialog(
    slot: QrSlot,
    onSave: (name: String, number: String, bankLabel: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Drafts start from the slot when the dialog enters composition and are dropped on Cancel or
    // dismiss.
    var name by remember { mutableStateOf(slot.name) }
    var number by remember { mutableStateOf(slot.number) }
    var bankLabel by remember { mutableStateOf(slot.shownBank) }
    val qr = slot.qr
    // The comparison is trimmed and ignores case, and an empty name never warns.
    val nameMismatch = name.trim().isNotEmpty() && !name.trim().equals(qr.accountName, ignoreCase = true)
    // Only digits are compared, so "1234 5678" gives "12345678" and matches a QR number of
    // 12345678 despite the space.
    val numberDigits = number.filter(Char::isDigit)
    // A QR without an account number never triggers this warning.
    val numberMismatch = numberDigits.isNotEmpty() && qr.accountNumber != null && numberDigits != qr.accountNumber

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AppButton("Save", {
                // The label is compared untrimmed, as already passed through BankLabels.clean.
                val label = if (bankLabel == qr.bankLabel) "" else bankLabel
                // Only the outer spaces are trimmed, so spaces inside the number are stored as
                // typed.
                onSave(name.trim(), number.trim(), label)
                onDismiss()
            }, style = ButtonStyle.Quiet)
        },
        dismissButton = { AppButton("Cancel", onDismiss, style = ButtonStyle.Quiet) },
        title = { Text("Edit QR") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Input is capped at 40 characters as typed.
                Field(name, { name = it.take(40) }, "Account name")
                Field(number, {
                    // Keeps only digits and spaces, at most 24 characters, so pasted separators
                    // such as dashes are dropped.
                    number = it.filter { ch -> ch.isDigit() || ch == ' ' }.take(24)
                }, "Account number", keyboardType = KeyboardType.Number)
                // Every keystroke passes through BankLabels.clean before it is stored.
                Field(bankLabel, { bankLabel = BankLabels.clean(it) },
                    "Bank (shown when there are two QRs)")
                // A warning only: Save stays enabled with mismatched values.
                if (nameMismatch || numberMismatch) {
                    Text(
                        "Doesn't match the QR (QR account: ${qr.accountName}" +
                            (qr.accountNumber?.let { " · $it" } ?: "") +
                            "). Money always goes to the QR's account.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}

/** The QR parsed from [payload], or null when blank or unparseable. */
private fun parsedQr(payload: String): PayMvQr? =
    payload.takeIf { it.isNotBlank() }?.let { runCatching { PayMvQrParser.parse(it) }.getOrNull() }

/** The owner's QR(s) in display order — first then second — skipping blanks.
 * A second only counts when the first exists. */
fun AppSettings.ownerQrSlots(): List<QrSlot> {
    // A blank or unparseable first payload leaves first as null.
    val first = parsedQr(ownerQrPayload)?.let { QrSlot(it, ownerAccountName, ownerAccountNumber, ownerBankLabel) }
    // The check is on the first payload being non-blank, not on first having parsed.
    val second = parsedQr(ownerQr2Payload)?.takeIf { ownerQrPayload.isNotBlank() }
        ?.let { QrSlot(it, ownerAccountName2, ownerAccountNumber2, ownerBankLabel2) }
    // Order is first then second, and null entries are dropped.
    return listOfNotNull(first, second)
}

/**
 * Connects the screen to AppGraph: it reads settings, logo and counter link and wires each
 * callback to a suspend helper on the composition's coroutine scope. Results from the pickers and
 * the scanner route back through pickingIndex to the right slot, and failures land in message,
 * which the screen shows as an error banner.
 */
@Composable
fun DisplayRoute(settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    val snackbar = LocalSnackbar.current
    // Keyed on all eight owner QR fields, so any payload, name, number or label change rebuilds
    // the slots.
    val qrs = remember(
        settings.ownerQrPayload, settings.ownerQr2Payload,
        settings.ownerAccountName, settings.ownerAccountNumber, settings.ownerBankLabel,
        settings.ownerAccountName2, settings.ownerAccountNumber2, settings.ownerBankLabel2,
    ) { settings.ownerQrSlots() }
    // Keyed on ownerLogoVersion, which loadLogo and removeLogo set to the current time, so the
    // bitmap is decoded again after each logo change.
    val bitmap = remember(settings.ownerLogoVersion) {
        graph.logos.ownerLogo()?.let { LogoStore.decodeChecked(it) }?.asImageBitmap()
    }
    // Read during composition and passed to each helper, where it picks between "sent to counters"
    // and "saved" wording.
    val hasCounters = graph.link.hasCounters()
    // Which slot an upload/scan fills, set by the sheet before it opens a picker. Saved, so a
    // recreated activity still fills that slot when the result comes back.
    var pickingIndex by rememberSaveable { mutableIntStateOf(0) }

    // A cancelled pick (null uri) changes nothing and keeps any shown message.
    val pickQr = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        message = null
        // Copied before launching so the coroutine fills the slot chosen when the pick started.
        val index = pickingIndex
        scope.launch {
            loadQrImage(context, uri, qrs, index, snackbar, scope, hasCounters, graph) { message = it }
        }
    }
    // Only non-null contents reach acceptScannedQr, so a cancelled scan leaves the screen
    // unchanged.
    val scanQr = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { contents ->
            acceptScannedQr(
                qrs, pickingIndex, contents, graph, scope, snackbar, hasCounters,
            ) { message = it }
        }
    }
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clears the old error before the load, which sets a new one only if it fails.
        message = null
        scope.launch {
            loadLogo(context, uri, graph, snackbar, hasCounters) { message = it }
        }
    }
    val edits = DisplayEdits(settings.welcomeText, settings.greetingText, settings.displayShowNames)
    // Zero means never sent, so no line shows; otherwise it reads "Sent to counters at " or "Saved
    // at " plus timeText.
    val sentInfo = settings.displaySentAt.takeIf { it > 0 }?.let {
        (if (hasCounters) "Sent to counters at " else "Saved at ") + timeText(it)
    }
    DisplayContent(
        qrs = qrs,
        saved = edits,
        bitmap = bitmap,
        sentInfo = sentInfo,
        message = message,
        onBack = onBack,
        onPickQr = { index, scan ->
            pickingIndex = index
            message = null
            if (scan) {
                // Limits the scanner to QR codes, silences the beep and allows any orientation.
                scanQr.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Scan your PayMV QR").setBeepEnabled(false)
                    .setOrientationLocked(false).addExtra(Intents.Scan.SCAN_TYPE, Intents.Scan.MIXED_SCAN))
            } else pickQr.launch("image/*")
        },
        onRemoveQr = { index ->
            scope.launch { removeQr(graph, index, snackbar, hasCounters) { message = it } }
        },
        onMoveQr = { scope.launch { moveQr(graph, snackbar, hasCounters) { message = it } } },
        onEditQr = { index, name, number, bankLabel ->
            scope.launch { editQr(graph, index, name, number, bankLabel, snackbar, hasCounters) { message = it } }
        },
        onUploadLogo = { pickLogo.launch("image/*") },
        onRemoveLogo = { scope.launch { removeLogo(graph, snackbar) } },
        onSave = { saved ->
            // Store the messages with the send time, then push the whole
            // display config.
            val sentAt = System.currentTimeMillis()
            graph.settings.update {
                // The config sent below is read from graph.settings.current() only after this
                // update call returns.
                it.copy(welcomeText = saved.welcome, greetingText = saved.greeting,
                    displayShowNames = saved.showNames, displaySentAt = sentAt)
            }
            graph.link.sendDisplayConfig(graph.link.displayConfigOf(graph.settings.current()))
            message = null
            scope.launch { snackbar.showSnackbar(if (hasCounters) "Saved and sent to the counters" else "Saved for the counters") }
        },
    )
}

/** Parses [contents] and saves it into slot [index], refusing a QR whose
 * payload or account is already in another slot. */
private fun acceptScannedQr(
    qrs: List<QrSlot>,
    index: Int,
    contents: String?,
    graph: AppGraph,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    hasCounters: Boolean,
    onError: (String?) -> Unit,
) {
    // Reached from loadQrImage when the image could not be read or held no QR; scans pass only
    // non-null contents.
    if (contents == null) {
        onError("No QR code found. Try a clearer, uncropped screenshot of your PayMV QR.")
        return
    }
    // A parse failure's own exception message becomes the error shown on screen.
    val qr = runCatching { PayMvQrParser.parse(contents) }.getOrElse {
        onError(it.message)
        return
    }
    // The slot being filled is excluded, so the same QR can be scanned back into its own slot.
    // Example: slot 0 holds account 123; a QR with account 123 is refused for slot 1 but accepted
    // again for slot 0.
    val clashes = qrs.filterIndexed { i, _ -> i != index }.any {
        it.qr.payload == qr.payload || (qr.accountNumber != null && it.qr.accountNumber == qr.accountNumber)
    }
    if (clashes) {
        onError("This account's QR is already on the counter display.")
        return
    }
    // Parsing and the clash check run at once; only the settings write and the push run in the
    // coroutine.
    scope.launch {
        graph.settings.update {
            // A new QR takes the name and number from the QR itself and clears the bank label, so
            // an old label never sits on a different bank's QR.
            if (index == 0)
                it.copy(
                    ownerQrPayload = qr.payload, ownerAccountName = qr.accountName,
                    ownerAccountNumber = qr.accountNumber.orEmpty(), ownerBankLabel = "",
                )
            else
                it.copy(
                    ownerQr2Payload = qr.payload, ownerAccountName2 = qr.accountName,
                    ownerAccountNumber2 = qr.accountNumber.orEmpty(), ownerBankLabel2 = "",
                )
        }
        // Example texts: index 0 with an empty list gives "QR saved", index 1 with one QR gives
        // "Second QR added", and any index inside the list gives "QR replaced".
        displayRouteSend(graph, snackbar, hasCounters, onError,
            sendQr = index == 0,
            text = if (index < qrs.size) "QR replaced" else if (index == 0) "QR saved" else "Second QR added")
    }
}

/** Pushes the first QR (when [sendQr]) and the display config to the
 * counters, clears the message and confirms with [text]. */
private suspend fun displayRouteSend(
    graph: AppGraph,
    snackbar: SnackbarHostState,
    hasCounters: Boolean,
    onError: (String?) -> Unit,
    sendQr: Boolean,
    text: String,
) {
    // Read after the callers' settings update, so the push reflects the new slots.
    val owner = graph.settings.current()
    // Only the first QR's payload is sent on its own, and only when it is not blank.
    if (sendQr && owner.ownerQrPayload.isNotBlank()) graph.link.sendQr(owner.ownerQrPayload)
    graph.link.sendDisplayConfig(graph.link.displayConfigOf(owner))
    // Clears the error banner before the confirmation shows.
    onError(null)
    // Example: "QR removed" becomes "QR removed and sent to counters" when counters exist.
    snackbar.showSnackbar(
        if (hasCounters) "$text and sent to counters"
        else text
    )
}

/** Reads a QR code from the picked image and saves it like a scan; an
 * image without one gets acceptScannedQr's message. */
private suspend fun loadQrImage(
    context: Context,
    uri: Uri,
    qrs: List<QrSlot>,
    index: Int,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    hasCounters: Boolean,
    graph: AppGraph,
    onError: (String?) -> Unit,
) {
    // Reading and decoding run on the IO dispatcher; any failure, including no QR found, ends as
    // null through getOrNull.
    val contents = withContext(Dispatchers.IO) {
        runCatching {
            // A stream or bitmap that cannot be opened yields null here instead of throwing.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return@runCatching null
            // One ARGB int per pixel, so a 1080×1920 image needs 2,073,600 entries.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            // TRY_HARDER makes the reader spend more time searching the whole image for a code.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        }.getOrNull()
    }
    // Runs the same checks and save path as a camera scan, with null contents giving the "No QR
    // code found" message.
    acceptScannedQr(qrs, index, contents, graph, scope, snackbar, hasCounters, onError)
}

/** Stores the picked image as the logo and sends it, or says why it can't be used. */
private suspend fun loadLogo(
    context: Context,
    uri: Uri,
    graph: AppGraph,
    snackbar: SnackbarHostState,
    hasCounters: Boolean,
    onError: (String?) -> Unit,
) {
    // The bytes are kept only when LogoStore.decodeChecked accepts them, so unreadable or rejected
    // images become null.
    val bytes = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?.takeIf { LogoStore.decodeChecked(it) != null }
    }
    if (bytes == null) {
        onError("That image can't be used as a logo.")
        return
    }
    // Save first, then bump the version that keys DisplayRoute's bitmap, then tell the counters.
    graph.logos.save(bytes)
    graph.settings.update { it.copy(ownerLogoVersion = System.currentTimeMillis()) }
    graph.link.sendLogo()
    onError(null)
    snackbar.showSnackbar(if (hasCounters) "Logo saved and sent to counters" else "Logo saved")
}

/** Removes one of two QRs; removing the first moves the second up. The last QR stays. */
private suspend fun removeQr(
    graph: AppGraph,
    index: Int,
    snackbar: SnackbarHostState,
    hasCounters: Boolean,
    onError: (String?) -> Unit,
) {
    // Does nothing unless two QRs are stored, so the last QR cannot be removed this way.
    if (!graph.settings.current().let { it.ownerQrPayload.isNotBlank() && it.hasTwoQrs }) return
    // Removing index 0 swaps first, so the old second becomes first, and then the second slot is
    // cleared. Removing index 1 only clears it.
    graph.settings.update {
        (if (index == 0) it.swappedQrs() else it)
            .copy(ownerQr2Payload = "", ownerAccountName2 = "", ownerAccountNumber2 = "", ownerBankLabel2 = "")
    }
    // The first QR is sent again only when it changed, which happens when index 0 was removed.
    displayRouteSend(graph, snackbar, hasCounters, onError, sendQr = index == 0, text = "QR removed")
}

/** Swaps the first and second QR with their details. */
private suspend fun moveQr(
    graph: AppGraph,
    snackbar: SnackbarHostState,
    hasCounters: Boolean,
    onError: (String?) -> Unit,
) {
    // Swaps every detail along with the payload, so names, numbers and labels stay with their QR.
    graph.settings.update { it.swappedQrs() }
    // The first slot always changes on a swap, so its QR is sent again.
    displayRouteSend(graph, snackbar, hasCounters, onError, sendQr = true, text = "QRs swapped")
}

/** These settings with the first and second QR and their details swapped. */
private fun AppSettings.swappedQrs() = copy(
    ownerQrPayload = ownerQr2Payload, ownerAccountName = ownerAccountName2,
    ownerAccountNumber = ownerAccountNumber2, ownerBankLabel = ownerBankLabel2,
    ownerQr2Payload = ownerQrPayload, ownerAccountName2 = ownerAccountName,
    ownerAccountNumber2 = ownerAccountNumber, ownerBankLabel2 = ownerBankLabel,
)

/** Stores the shown name, number and bank label of QR [index]. */
private suspend fun editQr(
    graph: AppGraph,
    index: Int,
    name: String,
    number: String,
    bankLabel: String,
    snackbar: SnackbarHostState,
    hasCounters: Boolean,
    onError: (String?) -> Unit,
) {
    // Only the shown details change; the payload, and so the account paid, stays as scanned.
    graph.settings.update {
        if (index == 0) it.copy(ownerAccountName = name, ownerAccountNumber = number, ownerBankLabel = bankLabel)
        else it.copy(ownerAccountName2 = name, ownerAccountNumber2 = number, ownerBankLabel2 = bankLabel)
    }
    // The payload is unchanged, so only the display config is pushed.
    displayRouteSend(graph, snackbar, hasCounters, onError, sendQr = false, text = "QR details saved")
}

/** Deletes the logo and tells the counters. */
private suspend fun removeLogo(graph: AppGraph, snackbar: SnackbarHostState) {
    // Same order as loadLogo: change storage, bump the version so the bitmap reloads, then notify
    // the counters.
    graph.logos.remove()
    graph.settings.update { it.copy(ownerLogoVersion = System.currentTimeMillis()) }
    graph.link.sendLogo()
    // The wording is the same whether or not counters are linked.
    snackbar.showSnackbar("Logo removed")
}
