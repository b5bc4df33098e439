/*
 * Runs first-time setup as a sequence of steps chosen by the app role. The current position is one
 * saveable index, clamped each time against the step list built for that role. SetupWizardContent
 * draws the matching step with its own footer, and finishes setup on the last one. Steps never
 * write settings themselves: they pass a transform to one update lambda, which launches it on a
 * coroutine against the settings store. System back, the footers' Back, Next and Skip, and the skip
 * dialog all move the index through stepForward and stepBack.
 */
package app.calroren.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.Edition
import app.calroren.graph
import app.calroren.data.AppSettings
import app.calroren.data.Role as AppRole
import app.calroren.link.PairingSide
import app.calroren.service.Health
import kotlinx.coroutines.launch

/** The setup steps a given role walks through, in order. */
private fun stepsFor(role: AppRole): List<Step> = when (role) {
    // The counter role gets a fixed five-step list with no access or bank steps, and pairing comes
    // right after battery.
    AppRole.COUNTER -> listOf(Step.WELCOME, Step.BATTERY, Step.PAIR, Step.VOICE, Step.PIN)
    else -> buildList {
        add(Step.WELCOME)
        add(Step.ACCESS)
        add(Step.BATTERY)
        add(Step.BANKS)
        // The shop step only appears when the edition has a site URL.
        if (Edition.siteUrl.isNotEmpty()) add(Step.SHOP)
        add(Step.VOICE)
        add(Step.PIN)
    }
}

/** The setup wizard. */
@Composable
fun SetupWizard(settings: AppSettings) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()

    // Index survives rotation so a mid-flow rotation doesn't reset the flow.
    val index = rememberSaveable { mutableIntStateOf(0) }
    // The list is rebuilt on every recomposition, so its length can change while the saved index
    // stays the same. That is why every use of the index goes through safeIndex.
    val steps = stepsFor(settings.role)
    // Example: with index 6 saved against seven steps and then a five-step list, safeIndex is 4
    // (PIN). The stored index is only rewritten by stepForward or stepBack.
    val safeIndex = index.intValue.coerceIn(0, steps.lastIndex)
    val step = steps[safeIndex]

    val counterPairings = graph.pairings.pairings.collectAsStateWithLifecycle()
    // Any pairing on the counter side counts, and this is the only condition that shows Next on
    // the PAIR step.
    val paired = counterPairings.value.any { it.side == PairingSide.COUNTER }
    val health = rememberHealth()

    // Keyed on scope and graph, so steps get the same lambda instance across recompositions. Each
    // call launches a coroutine and returns at once without waiting for the write.
    val update: ((AppSettings) -> AppSettings) -> Unit = remember(scope, graph) {
        { transform -> scope.launch { graph.settings.update(transform) } }
    }

    // Starts from safeIndex rather than index, so a stale out-of-range value is corrected on the
    // first move. On the last step it stays put: with seven steps, 6 stays 6.
    fun next() = stepForward(safeIndex, steps, index)
    // Clamped at 0, so Back on the first step does nothing.
    fun back() = stepBack(safeIndex, index)

    // These use plain remember, so unlike index they return to false when the activity is
    // recreated.
    val confirmSkipAccess = remember { mutableStateOf(false) }
    val finishing = remember { mutableStateOf(false) }

    // System back moves to the previous step instead of exiting the wizard;
    // off on the first step so back still leaves the screen.
    BackHandler(enabled = safeIndex > 0) { back() }

    // Move on by itself when access turns on while the access step is showing.
    var accessBefore by remember { mutableStateOf(health.notificationAccess) }
    // The effect reruns when access or the step changes. accessBefore records the previous value
    // so that only a false-to-true change while ACCESS is showing advances the flow. Example:
    // access is false on ACCESS, the user grants it in system settings and returns, health flips
    // to true while accessBefore is still false, and next() runs. Coming back to ACCESS with
    // access already on does not skip ahead.
    LaunchedEffect(health.notificationAccess, step) {
        if (step == Step.ACCESS && health.notificationAccess && !accessBefore) next()
        accessBefore = health.notificationAccess
    }

    SetupWizardContent(
        step, safeIndex, steps, index, health, settings, update, paired, counterPairings,
        context, scope, graph, confirmSkip = confirmSkipAccess, finishing = finishing,
    )

    // Drawn over the whole wizard. Confirming advances with next.
    if (confirmSkipAccess.value) {
        ConfirmDialog(
            "Skip notification access?",
            "Without it, no payments are read. You can allow it later from the home screen.",
            "Skip",
            onConfirm = ::next,
            onDismiss = { confirmSkipAccess.value = false },
            false,
        )
    }
}

/** Back on the left, and an optional skip on the right. */
@Composable
fun FooterRow(onBack: () -> Unit, onSkip: (() -> Unit)? = null) {
    // The weighted spacer pushes Skip to the right edge. Without onSkip, only Back is shown.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppButton("Back", onBack, style = ButtonStyle.Quiet)
        Spacer(Modifier.weight(1f))
        if (onSkip != null) {
            AppButton("Skip for now", onSkip, style = ButtonStyle.Quiet)
        }
    }
}

/**
 * Shows the welcome content for the edition: an icon, a heading and a card listing what setup
 * involves.
 */
@Composable
fun ColumnScope.WelcomeStep() {
    Box(Modifier.padding(start = 4.dp, top = 16.dp)) {
        AppMark(if (Edition.isCounter) Icons.Filled.QrCode2 else Icons.AutoMirrored.Filled.VolumeUp)
    }
    if (Edition.isCounter) {
        Heading(
            "EasyPOS Display",
            "This screen goes on the shop counter. It shows your PayMV QR for customers, and announces every payment the moment it arrives.",
        )
        SectionTitle("You'll need")
        SectionCard {
            ListRow("The main phone", "Already set up as the announcer for this shop", Icons.Filled.Smartphone)
            RowDivider()
            ListRow("Its pairing code", "On the main phone, under Pair displays", Icons.Filled.Key)
        }
    } else {
        Heading(
            "EasyPOS Voice",
            "Reads out every incoming BML and MIB transfer, so you know a payment really arrived without opening the bank app or trusting a customer's screen.",
        )
        SectionTitle("You'll set up")
        SectionCard {
            ListRow("Notification access", "So the app can read your bank's notifications", Icons.Filled.Notifications)
            RowDivider()
            ListRow("Battery freedom", "So Android doesn't stop the app mid-shift", Icons.Filled.BatteryChargingFull)
            RowDivider()
            ListRow("Your banks", "Only these bank apps are read", Icons.Filled.AccountBalance)
            // Uses the same site-URL test as stepsFor, so the optional shop row appears exactly
            // when the shop step is in the list.
            if (Edition.siteUrl.isNotEmpty()) {
                RowDivider()
                ListRow("Your shop (optional)", "So you can be told when online orders arrive", Icons.Rounded.Link)
            }
        }
    }
}

/**
 * Explains how to grant notification access, or shows only a confirmation banner once it is on.
 * The restricted flag controls a help dialog that opens the app's info screen.
 */
@Composable
fun AccessStep(granted: Boolean) {
    val context = LocalContext.current
    var restricted by remember { mutableStateOf(false) }
    Heading(
        "Allow notification access",
        "Android needs your permission for this app to see the bank's notifications. Nothing leaves this phone except to your paired counters.",
    )

    if (granted) {
        Banner(message = "Notification access is on", tone = Tone.Ok)
        // Returning early hides the numbered instructions, the restricted-setting help and the
        // warning label once access is granted.
        return
    }

    SectionCard {
        NumberedStep(1, "Tap Open settings below.")
        NumberedStep(2, "Find “Payment Announcer” and turn it on.")
        NumberedStep(3, "Confirm by tapping Allow.")
    }
    SectionCard {
        // Tapping this row sets restricted, which shows the dialog below.
        ListRow(
            "Android says “Restricted setting”?",
            "Apps installed outside the Play Store",
            Icons.Filled.Info,
            { restricted = true },
        )
    }
    StatusLabel("Not allowed yet", tone = Tone.Warning, modifier = Modifier.padding(horizontal = 4.dp))

    if (restricted) {
        ConfirmDialog(
            "Allow restricted settings",
            "Open App info, tap ⋮ in the top corner and choose “Allow restricted settings”. Then come back and tap Open settings again.",
            "Open App info",
            onConfirm = { SystemScreens.appInfo(context) },
            onDismiss = { restricted = false },
            false,
        )
    }
}

/**
 * Draws a circled number on the left, with the text and optional extra content stacked in the
 * remaining width on the right.
 */
@Composable
fun NumberedStep(n: Int, text: String, extra: @Composable (() -> Unit)? = null) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The minimum height keeps the badge centred against the first text line even when the
        // text is short.
        Box(Modifier.padding(top = 1.dp).heightIn(min = 28.dp), contentAlignment = Alignment.Center) {
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                Text(
                    "$n",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 3.dp))
            // Extra content is drawn under the text only when it is supplied.
            extra?.invoke()
        }
    }
}

/** The battery step: background-run prerequisites. */
@Composable
fun BatteryStep(settings: AppSettings, health: Health, update: ((AppSettings) -> AppSettings) -> Unit) {
    // Collects what the app needs to keep running in the background: the battery exemption, the
    // status-notification permission, a keep-running confirmation and an alarm-volume warning.
    val context = LocalContext.current
    Heading(
        "Keep running all day",
        "Phones stop background apps to save battery. These settings stop that, so no payment is missed.",
    )

    // The result callback is empty, so the row's state comes only from
    // health.canPostNotifications.
    val statusLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    SectionCard {
        ListRow(
            headline = "Battery unrestricted",
            supporting = if (health.batteryUnrestricted) "Done" else "Lets the app run all day",
            icon = Icons.Filled.BatteryChargingFull,
            trailing = {
                HealthAction(health.batteryUnrestricted) {
                    // The action has two stages. If the optimisation exemption is missing it is
                    // requested first. Once that holds but batteryUnrestricted is still false, the
                    // system battery screen opens. The row shows Done only on batteryUnrestricted.
                    if (!health.ignoringBatteryOptimisations) health.requestIgnoreBatteryOptimisations()
                    else SystemScreens.batteryUnrestricted(context)
                }
            },
        )

        // Posting notifications needs a runtime permission from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            RowDivider()
            ListRow(
                headline = "Show status notification",
                supporting = if (health.canPostNotifications) "Done" else "For “Listening” and warnings",
                icon = Icons.Filled.Notifications,
                trailing = { HealthAction(health.canPostNotifications) { statusLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) } },
            )
        }
    }

    // The confirmation is stored as keepRunningConfirmed but does not gate Continue, since BATTERY
    // always allows advancing.
    KeepRunningCard(confirmed = settings.keepRunningConfirmed) { update { s -> s.copy(keepRunningConfirmed = it) } }

    // alarmVolume is a fraction, so this warns below 30 percent: 0.25 shows the banner and 0.3
    // does not.
    if (health.alarmVolume < 0.3f) {
        Banner(
            message = "Alarm volume is low. Announcements play on the alarm volume.",
            tone = Tone.Warning,
            actionLabel = "Fix",
            onAction = { SystemScreens.soundSettings(context) },
        )
    }
}

/** The bank step: pick which bank apps' notifications are read. */
@Composable
fun BanksStep(settings: AppSettings, update: ((AppSettings) -> AppSettings) -> Unit) {
    val context = LocalContext.current
    // The bank list comes from the rules state, so it redraws when the rules change.
    val cfg by context.graph.rules.state.collectAsStateWithLifecycle()
    Heading("Choose your banks", "Only notifications from these bank apps are read.")
    SectionCard {
        val banks = cfg.rules.banks.filter { it.packages.isNotEmpty() } // banks with known app packages only
        banks.forEachIndexed { index, bank ->
            if (index > 0) RowDivider()
            // Remembered per bank id, so the package lookup runs once while the step stays
            // composed instead of on every recomposition.
            val installed = remember(bank.id) { bank.packages.any { Health.isInstalled(context, it) } }
            val enabled = settings.enabledBanks.contains(bank.id)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .toggleable(
                        value = enabled,
                        role = Role.Checkbox,
                        onValueChange = { on ->
                            update { s -> s.copy(enabledBanks = if (on) s.enabledBanks + bank.id else s.enabledBanks - bank.id) }
                        },
                    )
                    .padding(vertical = 8.dp),
            ) {
                // onCheckedChange = null because the Row's toggleable handles the click.
                Checkbox(enabled, onCheckedChange = null, modifier = Modifier.padding(end = 12.dp))
                Column(Modifier.weight(1f)) {
                    Text(bank.name, style = MaterialTheme.typography.bodyLarge)
                    StatusLabel(
                        text = if (installed) "App found on this phone" else "App not on this phone",
                        tone = if (installed) Tone.Ok else Tone.Neutral,
                    )
                }
            }
        }
    }
    Hint("Keep the bank app logged in with incoming-transfer notifications switched on.", modifier = Modifier.padding(horizontal = 4.dp))
    // Mirrors the BANKS rule in canAdvance, explaining why Continue is disabled.
    if (settings.enabledBanks.isEmpty()) {
        Hint("Choose at least one bank to continue.", modifier = Modifier.padding(horizontal = 4.dp))
    }
}

/** The voice step: language, volume, speed and chime, plus a test announcement. */
@Composable
fun VoiceStep(settings: AppSettings, health: Health, update: ((AppSettings) -> AppSettings) -> Unit) {
    // Edits the announcement settings through update and offers a test announcement built from the
    // current settings.
    val context = LocalContext.current
    val graph = context.graph
    Heading("Voice", "Plays on the alarm volume, so it's heard even when media volume is low.")
    SectionCard {
        LanguageChoice(
            value = settings.language,
            dhivehiReady = graph.announcer.missingDhivehiClips.isEmpty(),
            onChange = { lang -> update { it.copy(language = lang) } },
        )
        RowDivider()
        SliderRow(
            label = "Volume",
            display = "${(settings.volume * 100).toInt()}%",
            value = settings.volume,
            range = 0.2f..1f,
            onChange = { v -> update { it.copy(volume = v) } },
        )
        SliderRow(
            label = "Speed",
            display = "${"%.1f".format(settings.speechRate)}×",
            value = settings.speechRate,
            range = 0.5f..1.5f,
            onChange = { v -> update { it.copy(speechRate = v) } },
        )
        RowDivider()
        SwitchRow(
            label = "Chime before speaking",
            checked = settings.chime,
            onChange = { on -> update { it.copy(chime = on) } },
        )
    }
    TestAnnouncementButton(settings)
    // Same 0.3 threshold as the battery step, but the message shows the level: 0.25 reads "25%".
    if (health.alarmVolume < 0.3f) {
        Banner(
            message = "Alarm volume is low (${(health.alarmVolume * 100).toInt()}%)",
            tone = Tone.Warning,
            actionLabel = "Fix",
            onAction = { SystemScreens.soundSettings(context) },
        )
    }
}
