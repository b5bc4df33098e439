/*
 * Compose screens for the Owner settings: the home list, voice, what to announce, check-ins, bank
 * rules, PIN change and the account editor. Each Route composable takes the app graph from
 * LocalContext and hands a stateless Content composable an onUpdate that launches
 * graph.settings.update in a remembered coroutine scope. Content composables never edit settings
 * themselves. They pass a transform that copies the settings it receives with one field changed.
 * Dialog visibility and text input are held in remembered local state, so they reset when the
 * screen leaves composition.
 */
package app.calroren.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.calroren.BuildConfig
import app.calroren.core.AccountFilter
import app.calroren.core.Money
import app.calroren.core.link.CheckIn
import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.service.PhoneBrand
import kotlinx.coroutines.launch

/** Voice controls: language, volume, speed, chime, payer name and quiet hours. */
@Composable
fun VoiceSection(
  settings: AppSettings,
  dhivehiReady: Boolean,
  ttsProblem: String?,
  onUpdate: ((AppSettings) -> AppSettings) -> Unit,
  onTest: () -> Unit,
  onTtsSettings: () -> Unit,
  showPayerName: Boolean = false,
) {
  // Each control sends a transform that changes only its own field. Other fields stay as they are
  // in the settings the transform is applied to.
  SectionCard {
    LanguageChoice(
      value = settings.language,
      dhivehiReady = dhivehiReady,
      onChange = { lang -> onUpdate { it.copy(language = lang) } },
    )
    // A non-null ttsProblem adds a divider and a failing status line whose fix action opens the
    // speech settings. When it is null, both are left out.
    if (ttsProblem != null) {
      RowDivider()
      StatusLine(ok = false, text = ttsProblem, onFix = onTtsSettings)
    }
    RowDivider()
    // The label shows volume as a truncated percentage, so 0.555 shows as 55%. The slider cannot
    // go below 0.2.
    SliderRow(
      label = "Volume",
      display = "${(settings.volume * 100).toInt()}%",
      value = settings.volume,
      range = .2f..1f,
      onChange = { v -> onUpdate { it.copy(volume = v) } },
    )
    // The rate is shown with one decimal using the default locale, so 0.75 shows as "0.8×", and
    // some locales use a comma.
    SliderRow(
      label = "Speed",
      display = "${"%.1f".format(settings.speechRate)}×",
      value = settings.speechRate,
      range = .5f..1.5f,
      onChange = { v -> onUpdate { it.copy(speechRate = v) } },
    )
    RowDivider()
    SwitchRow(
      label = "Chime before speaking",
      checked = settings.chime,
      onChange = { v -> onUpdate { it.copy(chime = v) } },
    )
    // Hidden unless the caller passes showPayerName = true. The default is false.
    if (showPayerName) {
      RowDivider()
      SwitchRow(
        label = "Say the payer's name",
        checked = settings.speakSender,
        help = "English voice only. Transfers from other banks have no name.",
        onChange = { v -> onUpdate { it.copy(speakSender = v) } },
      )
    }
  }
  // Placed between the voice card and the quiet-hours card. It receives the whole settings object
  // rather than single values.
  TestAnnouncementButton(settings)
  SectionTitle("Quiet hours")
  SectionCard {
    SwitchRow(
      label = "Quiet hours",
      help = "Payments are logged, not spoken",
      checked = settings.quietHoursEnabled,
      onChange = { v -> onUpdate { it.copy(quietHoursEnabled = v) } },
    )
    // The From and Until rows show only while quiet hours are on. Turning them off changes only
    // quietHoursEnabled, so the stored times remain for next time.
    if (settings.quietHoursEnabled) {
      RowDivider()
      TimeRow("From", settings.quietStart) { v -> onUpdate { it.copy(quietStart = v) } }
      RowDivider()
      TimeRow("Until", settings.quietEnd) { v -> onUpdate { it.copy(quietEnd = v) } }
    }
  }
}

/** The Owner settings home screen: a list of the settings sub-pages. */
@Composable
fun OwnerSettingsContent(
  settings: AppSettings,
  hasCounters: Boolean,
  brandName: String,
  onUpdate: ((AppSettings) -> AppSettings) -> Unit,
  onBack: () -> Unit,
  onOpen: (OwnerDest) -> Unit,
  onLockNow: () -> Unit,
  onRunSetup: () -> Unit,
  version: String = BuildConfig.VERSION_NAME,
) {
  // Local flags that open the name and setup dialogs. They are lost if this screen leaves
  // composition.
  var nameDialog by remember { mutableStateOf(false) }
  var setupDialog by remember { mutableStateOf(false) }

  // Set PIN and Lock sit together so the "secure this device" actions read as one group.
  Page {
    TopBar("Owner settings", onBack = onBack)
    Banner("Your own settings. The PIN-locked settings follow below — your customers can’t reach them. Counters pair from the home screen.")

    SectionTitle("These phones")
    SectionCard {
      NavRow("Set PIN", "Changes the PIN that locks these settings", onClick = { onOpen(OwnerDest.CHANGE_PIN) })
      NavRow("Lock Payan now", "The PIN will be needed again", onClick = onLockNow)
    }

    SectionTitle("What and who")
    SectionCard {
      // A blank name is shown as "This phone", but the dialog starts from the stored value, which
      // may be blank.
      NavRow("Device name", settings.deviceName.ifBlank { "This phone" }) { nameDialog = true }
      NavRow("Voice", "Language, volume, speed and quiet hours", onClick = { onOpen(OwnerDest.VOICE) })
    }

    SectionTitle("How payments are counted")
    SectionCard {
      NavRow("What to announce", announceSummary(settings), onClick = { onOpen(OwnerDest.ANNOUNCE) })
      NavRow("Bank rules", "Which bank messages are read", onClick = { onOpen(OwnerDest.RULES) })
    }

    SectionTitle("Connectivity")
    SectionCard {
      // Milliseconds are divided by 60_000 to give minutes, e.g. 900_000 shows "Every 15 min".
      NavRow("Check-ins", settings.checkInEveryMs.let { "Every ${it / 60_000} min" }) {
        onOpen(OwnerDest.CHECK_INS)
      }
    }

    SectionTitle("Setup")
    SectionCard {
      // The subtitle depends on whether counters are paired. Either way, a tap only opens the
      // confirmation, and onRunSetup runs only when the user confirms it.
      NavRow(
        "Start setup",
        if (hasCounters) "Counters stay paired" else "Re-run onboarding; your payments are kept",
      ) { setupDialog = true }
    }
    Hint("Version $version")
  }

  // The typed text is saved as deviceName through a copy transform, like every other edit.
  if (nameDialog) {
    TextInputDialog(
      title = "Device name",
      label = "Name shown on counters",
      initial = settings.deviceName,
      confirmLabel = "Save",
      onConfirm = { onUpdate { s -> s.copy(deviceName = it) } },
      onDismiss = { nameDialog = false },
    )
  }
  if (setupDialog) {
    ConfirmDialog(
      title = "Run setup again?",
      message = "Goes through the setup steps again. Your payments, settings and paired counters are kept.",
      confirmLabel = "Run setup",
      onConfirm = onRunSetup,
      onDismiss = { setupDialog = false },
      destructive = false,
    )
  }
}

/** One-line summary of which payments get announced, for the settings home screen. */
internal fun announceSummary(s: AppSettings): String {
  // Uses accountsToAnnounce, the effective list, not the raw announceAccounts.
  val accounts = s.accountsToAnnounce
  // Examples: announceAllAccounts set or an empty list gives "Every account". One account gives
  // "Account " plus its short form. Three accounts give "3 accounts".
  val source =
    if (s.announceAllAccounts || accounts.isEmpty()) {
      "Every account"
    } else if (accounts.size == 1) {
      "Account ${AccountFilter.short(accounts.first())}"
    } else {
      "${accounts.size} accounts"
    }
  // A floor of zero or less adds nothing. A positive floor appends " · from " plus the amount
  // formatted from minor units.
  return if (s.minAmountMinor > 0) {
    "$source · from ${Money.format(s.minAmountMinor)}"
  } else {
    source
  }
}

/**
 * Wires the home screen to the graph. PhoneBrand.guide() is remembered, so it runs once while this
 * route stays in composition. graph.link.hasCounters() is called again on every recomposition.
 */
@Composable
fun OwnerSettingsRoute(
  settings: AppSettings,
  onBack: () -> Unit,
  onOpen: (OwnerDest) -> Unit,
) {
  val graph = LocalContext.current.graph
  val scope = rememberCoroutineScope()
  val guide = remember { PhoneBrand.guide() }
  OwnerSettingsContent(
    settings = settings,
    hasCounters = graph.link.hasCounters(),
    brandName = guide.name,
    onUpdate = { transform -> scope.launch { graph.settings.update(transform) } },
    onBack = onBack,
    onOpen = onOpen,
    onLockNow = {
      graph.lock.lock()
      onBack()
    },
    onRunSetup = { scope.launch { graph.setup.reset() } },
  )
}

/**
 * Which payments get spoken: the accounts, the amount floor, the bank list and the no-payment
 * warning on one page.
 */
@Composable
fun AnnounceContent(
  settings: AppSettings,
  banks: List<BankOption>,
  onUpdate: ((AppSettings) -> AppSettings) -> Unit,
  onBack: () -> Unit,
) {
  // Sections in order: accounts, amount floor and rules, banks with an optional SMS warning, then
  // the no-payment warning.
  Page {
    TopBar("What to announce", onBack = onBack)
    SectionTitle("Accounts to announce")
    SectionCard(padding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp)) {
      AnnounceAccountsEditor(settings = settings, onUpdate = onUpdate)
    }

    SectionTitle("Amounts")
    SectionCard(padding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
      AmountRows(settings, onUpdate)
    }
    SectionCard { AnnounceRules(settings, onUpdate) }

    SectionTitle("Banks")
    SectionCard { BankRows(banks, settings, onUpdate) }
    // Warns only when at least one enabled bank option replaces another bank, which marks it as an
    // SMS-based reader.
    if (
      banks.any { it.replaces != null && settings.enabledBanks.contains(it.id) }
    ) {
      Banner(
        "SMS sender names can be faked. Payments read from SMS are marked “SMS”: check large amounts in the bank app.",
        tone = Tone.Warning,
      )
    }

    SectionTitle("No-payment warning")
    SectionCard { NoPaymentRows(settings, onUpdate) }
  }
}

@Composable
fun AnnounceRoute(settings: AppSettings, onBack: () -> Unit) {
  val graph = LocalContext.current.graph
  val scope = rememberCoroutineScope()
  val state by graph.rules.state.collectAsStateWithLifecycle()
  // Each bank becomes a BankOption. smsFor holds the id of the bank whose app it replaces, and
  // that id is looked up to get its display name.
  val banks =
    state.rules.banks.map { b ->
      val replacing =
        b.smsFor?.let { victim -> state.rules.banks.firstOrNull { it.id == victim }?.name }
      // A note appears only if the bank has at least one SMS sender. For example, sender S
      // replacing bank N gives "Reads SMS from S instead of the N app". If the replaced id is not
      // in the list, the "instead of" part is dropped.
      val sms = b.smsSenders.firstOrNull()
      BankOption(
        id = b.id,
        name = b.name,
        note = sms?.let { "Reads SMS from $it${replacing?.let { n -> " instead of the $n app" } ?: ""}" },
        replaces = b.smsFor,
      )
    }
  AnnounceContent(settings, banks, onUpdate = { t -> scope.launch { graph.settings.update(t) } }, onBack)
}

/** Check-in interval: how often counters hear from this phone. */
@Composable
fun CheckInsContent(
  settings: AppSettings,
  onUpdate: ((AppSettings) -> AppSettings) -> Unit,
  onBack: () -> Unit,
) {
  // The relay card comes first, then the interval choice. The chosen minutes are written to
  // checkInMinutes.
  Page {
    TopBar("Check-ins", onBack = onBack)
    JoinRelayCard(settings)
    SectionTitle("Check in every (minutes)")
    CheckInRow(settings.checkInMinutes) { min ->
      onUpdate { it.copy(checkInMinutes = min) }
    }
  }
}

@Composable
fun CheckInsRoute(settings: AppSettings, onBack: () -> Unit) {
  val graph = LocalContext.current.graph
  val scope = rememberCoroutineScope()
  CheckInsContent(settings, onUpdate = { t -> scope.launch { graph.settings.update(t) } }, onBack)
}

/**
 * Bank rules (Owner settings → Bank rules): shows the rules in use, loads them from a URL or a
 * file, and goes back to the built-in set.
 */
@Composable
fun RulesRoute(settings: AppSettings, onBack: () -> Unit) {
  val context = LocalContext.current
  val graph = context.graph
  val scope = rememberCoroutineScope()
  val state by graph.rules.state.collectAsStateWithLifecycle()
  var importMessage by remember { mutableStateOf<String?>(null) }
  // Seeded from settings.rulesUrl only on first composition. Later changes to the setting do not
  // refill the field.
  var urlInput by remember { mutableStateOf(settings.rulesUrl) }

  // A file picker for importing rules. A null uri means the pick was cancelled, and the current
  // message is kept.
  val pick =
    rememberLauncherForActivityResult(
      ActivityResultContracts.OpenDocument(),
    ) { uri ->
      if (uri == null) return@rememberLauncherForActivityResult
      // Opening or reading the file is wrapped in runCatching. Any exception, or a null stream,
      // gives null here and becomes "Could not read the file".
      val text =
        runCatching {
          context.contentResolver.openInputStream(uri)
            ?.use { stream -> stream.bufferedReader().readText() }
        }.getOrNull()
      // importMessage carries both success and failure text. The result is computed once per pick,
      // and the banner keeps it until another pick, a URL result or a reset replaces it.
      importMessage =
        if (text == null) {
          "Could not read the file"
        } else {
          // install returns a Result. Success lists the names of the installed banks, and failure
          // shows the exception message after "Not imported:".
          graph.rules.install(text).fold(
            onSuccess = { installed -> "Imported rules for " + installed.banks.joinToString { it.name } },
            onFailure = { e -> "Not imported: ${e.message}" },
          )
        }
    }
  var confirmReset by remember { mutableStateOf(false) }

  Page {
    TopBar("Bank rules", onBack = onBack)
    SectionCard(padding = PaddingValues(16.dp)) { RulesSummary(state) }

    // Download from a URL.
    SectionCard(padding = PaddingValues(16.dp)) {
      // URL downloads report through the same importMessage, so the banner shows whichever result
      // came last.
      RulesUrlField(graph, urlInput, onUrlChange = { urlInput = it }, onResult = { importMessage = it })
    }

    importMessage?.let {
      // The tone is picked from the message's first word, so every failure text written to
      // importMessage must start with "Not" or "Could". Any other text, including the reset notice,
      // shows as Tone.Ok.
      Banner(it, tone = if (it.startsWith("Not") || it.startsWith("Could")) Tone.Error else Tone.Ok)
    }

    // Import from a file on the phone.
    SectionCard {
      ImportRows(pick, graph, context)
    }

    // The reset button shows only while custom rules are installed.
    if (state.isCustom) {
      AppButton(
        text = "Back to built-in rules",
        onClick = { confirmReset = true },
        style = ButtonStyle.Destructive,
        fillWidth = false,
      )
    }
  }

  if (confirmReset) {
    ConfirmDialog(
      title = "Back to built-in rules?",
      message = "The imported or downloaded rules are replaced by the ones that came with the app.",
      confirmLabel = "Use built-in rules",
      onConfirm = {
        graph.rules.resetToBundled()
        importMessage = "Back to built-in rules"
      },
      onDismiss = { confirmReset = false },
    )
  }
}

/** Change the Owner PIN with the set-PIN flow. */
@Composable
fun ChangePinPage(onBack: () -> Unit) {
  val snack = LocalSnackbar.current
  // The activity's scope, since onBack removes this page (and its own scope) at once.
  val scope = LocalLifecycleOwner.current.lifecycleScope
  Page {
    TopBar("Change PIN", onBack = onBack)
    // onDone starts the snackbar in the longer-lived scope before calling onBack, so the message
    // still shows after this page is removed.
    SetPinFlow(
      modifier = Modifier.padding(top = 24.dp),
      title = "Choose a new PIN",
      onDone = {
        scope.launch { snack.showSnackbar("PIN changed") }
        onBack()
      },
    )
  }
}

/**
 * Minutes are converted with 60_000L, so the multiplication runs in Long, e.g. 15 becomes 900_000
 * ms.
 */
@Composable
private fun CheckInRow(min: Int, onChange: (Int) -> Unit) {
  val choices = CheckIn.CHOICES_MINUTES
  // A stored value outside CHOICES_MINUTES is shown as the first choice, and the hint is computed
  // from it too. The stored value changes only when the user picks an option.
  val current = if (min in choices) min else choices.first()
  val silent = CheckIn.silentAfterMs(current * 60_000L)
  SegmentedChoice(
    options = choices.map { it to "$it" },
    selected = current,
    onSelect = onChange,
  )
  Hint(
    "Payments are sent instantly either way. If this phone goes offline, counters warn after " +
      CheckIn.describeDuration(silent) +
      ". ${CheckIn.messagesPerDay(current * 60_000L)} check-ins a day.",
    Modifier.padding(horizontal = 4.dp),
  )
}

/** The accounts whose payments get announced. Account numbers are never read out. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnnounceAccountsEditor(
  settings: AppSettings,
  onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) {
  // Chips show only entries that pass isValid. The hints and the same-looking check use the
  // effective list, and legacy counter-display accounts are read from qrAccounts.
  var adding by remember { mutableStateOf(false) }
  val accounts = settings.announceAccounts.filter(AccountFilter::isValid)
  val effective = settings.accountsToAnnounce
  val legacy = settings.qrAccounts

  FlowRow(
    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    for (a in accounts) {
      InputChip(
        selected = false,
        onClick = {},
        label = { Text(AccountFilter.short(a)) },
        trailingIcon = {
          Text(
            "×",
            modifier =
              Modifier
                .clip(RoundedCornerShape(50))
                .clickable {
                  // Removes every stored entry equal to this chip's value, so duplicates go
                  // together.
                  onUpdate { s ->
                    s.copy(announceAccounts = s.announceAccounts.filterNot { it == a })
                  }
                }
                .padding(horizontal = 4.dp),
          )
        },
      )
    }
    AssistChip(
      onClick = { adding = true },
      label = { Text("Add account") },
      leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null) },
    )
  }

  // Cases: an empty effective list means every account is announced. If there are no own accounts
  // but legacy ones exist, those are named; two give "accounts A and B". Otherwise only the listed
  // accounts count.
  val effectiveHint =
    when {
      effective.isEmpty() -> "No account set, so every account is announced."
      accounts.isEmpty() && legacy.isNotEmpty() ->
        "Announcing the counter display account${if (legacy.size > 1) "s" else ""} " +
          "${legacy.joinToString(" and ") { AccountFilter.short(it) }}. Other accounts are ignored."
      else -> "Only payments to these accounts are announced. Account numbers are never read out."
    }
  Hint(effectiveHint, Modifier.padding(top = 10.dp))

  // Two accounts that share a first and last four digits look identical in a bank notification.
  val indistinguishable =
    AccountFilter.indistinguishable(effective)
  if (indistinguishable.isNotEmpty()) {
    Text(
      "${indistinguishable.joinToString { "${AccountFilter.short(it.first)} and ${AccountFilter.short(it.second)}" }} " +
        "look the same in bank notifications (same first and last 4 digits), so they can't be told apart.",
      modifier = Modifier.padding(top = 6.dp),
      color = MaterialTheme.colorScheme.error,
      style = MaterialTheme.typography.bodySmall,
    )
  }

  // The input is remembered inside this branch, so it starts empty each time the dialog opens.
  if (adding) {
    var input by remember { mutableStateOf("") }
    val normalized = AccountFilter.normalize(input)
    val valid = AccountFilter.isValid(normalized)
    // Add is enabled only for a valid normalized number. Existing entries are normalized too, and
    // distinct() then keeps one copy of an account typed in another format.
    AlertDialog(
      onDismissRequest = { adding = false },
      confirmButton = {
        AppButton(
          text = "Add",
          onClick = {
            onUpdate { s ->
              s.copy(
                announceAccounts =
                  (s.announceAccounts.map { AccountFilter.normalize(it) } + normalized).distinct(),
              )
            }
            adding = false
          },
          style = ButtonStyle.Quiet,
          enabled = valid,
          fillWidth = false,
        )
      },
      dismissButton = {
        AppButton(text = "Cancel", onClick = { adding = false }, style = ButtonStyle.Quiet, fillWidth = false)
      },
      title = { Text("Account to announce") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          // Input is reduced to digits, spaces and hyphens and cut to 24 characters before
          // normalizing, e.g. "12a3-4" becomes "123-4".
          Field(
            value = input,
            onValueChange = { v ->
              input = v.filter { it.isDigit() || it == ' ' || it == '-' }.take(24)
            },
            label = "Full account number",
            keyboardType = KeyboardType.Number,
            isError = input.isNotBlank() && !valid,
          )
          // While the input is blank or valid, the hint asks for the number as shown in the bank
          // app. Otherwise it asks for the full account number.
          Hint(
            if (input.isBlank() || valid) "As shown in the bank app." else "Type the full account number.",
          )
        }
      },
    )
  }
}
