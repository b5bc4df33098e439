/*
 * Renders one page of the setup flow: a top row with a back arrow, a step counter, a scrolling
 * body chosen by the current step, and a footer with the main action plus back and skip. It keeps
 * no navigation state of its own. The caller passes step, stepIndex, steps and the shared index,
 * and every button that moves hands them to stepForward or stepBack. The body and the footer are
 * two separate `when` blocks over the same step, so a new Step needs a branch in each, or it falls
 * into the footer's plain Next/Back default. The only state it writes directly is confirmSkip, set
 * from the access page, and finishing, set from the last page.
 */
package app.calroren.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.calroren.AppGraph
import app.calroren.Edition
import app.calroren.data.AppSettings
import app.calroren.link.Pairing
import app.calroren.link.PairingSide
import app.calroren.service.Health
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Draws the wizard's current step with its footer, on the theme background. */
@Composable
fun SetupWizardContent(
    step: Step,
    stepIndex: Int,
    steps: List<Step>,
    index: MutableIntState,
    health: Health,
    settings: AppSettings,
    update: ((AppSettings) -> AppSettings) -> Unit,
    paired: Boolean,
    counterPairings: State<List<Pairing>>,
    context: Context,
    scope: CoroutineScope,
    graph: AppGraph,
    confirmSkip: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
) = Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Top bar: back arrow. Skip stays in the footer.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 8.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No back arrow on the first step. The row still keeps its 8 dp minimum height, so the
            // header below does not jump between pages.
            if (stepIndex > 0) {
                IconButton(onClick = { stepBack(stepIndex, index) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                }
            }
        }
        // Converts the zero-based index into a one-based count, so stepIndex 2 out of 7 steps is
        // shown as 3 of 7.
        StepHeader(stepIndex + 1, steps.size, Modifier.padding(horizontal = 20.dp))

        // Body. Each step delivers its own title.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every step is listed here with no else branch. The footer `when` below falls back to
            // else for BATTERY and VOICE.
            when (step) {
                Step.WELCOME -> WelcomeStep()

                // The access page only receives the notificationAccess flag from health. The same
                // flag decides the footer buttons below.
                Step.ACCESS -> AccessStep(health.notificationAccess)

                // update takes a function from the old settings to the new ones, so the step can
                // change single fields without rebuilding the whole settings object.
                Step.BATTERY -> BatteryStep(settings, health, update)

                Step.BANKS -> BanksStep(settings, update)

                Step.SHOP -> {
                    Heading("Your shop", "So your counters can get payments. The app connects by itself: no codes to type.")
                    // The footer reads settings.relayToken to choose between Next and Skip, so
                    // this page advances the same way whether or not the card has joined.
                    JoinRelayCard(settings)
                }

                Step.PAIR -> {
                    Heading(
                        "Pair with the owner phone",
                        "The owner phone is the one with the bank app.",
                    )
                    // The latest counter-side pairing names the peer.
                    // Taken afresh each time the wizard comes to this step. Paired already then:
                    // the banner shows. Otherwise the panel stays once the pairing is stored, so
                    // it reaches its own Done page (and starts the keep-alive service).
                    val pairedOnArrival = remember { paired }
                    if (pairedOnArrival) {
                        // Falls back to generic wording when there is no counter-side pairing or
                        // its peerName is null.
                        val ownerName = counterPairings.value
                            .lastOrNull { it.side == PairingSide.COUNTER }?.peerName
                            ?: "the owner phone"
                        Banner("Paired with $ownerName", Tone.Ok)
                    } else {
                        // The body uses the value remembered on arrival, while the footer below
                        // reads the live paired flag. If pairing finishes during this visit, the
                        // panel stays on screen and Next appears.
                        CounterPairingPanel(settings = settings)
                    }
                }

                Step.VOICE -> VoiceStep(settings, health, update)

                Step.PIN -> {
                    // An empty pinHash means no PIN is stored yet. Once a hash arrives in
                    // settings, this page turns into the closing message and the footer shows the
                    // start button.
                    if (settings.pinHash.isEmpty()) {
                        Heading(
                            "Protect the app",
                            "Choose a PIN for Settings, Devices and deleting payments. Payments are still announced while locked.",
                        )
                        // onDone does nothing here. The page only changes when settings comes back
                        // with a non-empty pinHash.
                        SetPinFlow(modifier = Modifier.padding(top = 8.dp), onDone = {})
                    } else {
                        Heading(
                            "You're all set",
                            if (Edition.isCounter) "This counter is ready to show and announce payments."
                            else "Payments will be read out as soon as they arrive.",
                        )
                        Banner("PIN set. You can change it later in Settings.", Tone.Ok)
                    }
                }
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // Footer: primary action + optional skip.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            when (step) {
                // The first page gets no FooterRow, so it offers neither back nor skip.
                Step.WELCOME -> {
                    // Reassurance line above the call to action, worded per edition.
                    Text(
                        if (Edition.isCounter) "No bank app or bank login needed on this device"
                        else "Takes about 2 minutes",
                        Modifier.fillMaxWidth().padding(bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    AppButton("Get started", onClick = { stepForward(stepIndex, steps, index) })
                }
                Step.ACCESS -> {
                    // Next only appears once access is granted. Until then the main button opens
                    // the system screen instead.
                    if (health.notificationAccess) {
                        AppButton("Next", onClick = { stepForward(stepIndex, steps, index) })
                    } else {
                        AppButton(
                            "Open settings",
                            onClick = { SystemScreens.notificationAccess(context) },
                            icon = Icons.AutoMirrored.Filled.OpenInNew,
                        )
                    }
                    FooterRow(
                        onBack = { stepBack(stepIndex, index) },
                        onSkip = if (!health.notificationAccess) ({ confirmSkip.value = true }) else null,
                    )
                }
                Step.BANKS -> {
                    // Next stays disabled while no bank is enabled, and this page offers no skip.
                    // That makes choosing at least one bank a hard requirement.
                    AppButton(
                        "Next",
                        onClick = { stepForward(stepIndex, steps, index) },
                        enabled = settings.enabledBanks.isNotEmpty(),
                    )
                    FooterRow(onBack = { stepBack(stepIndex, index) })
                }
                Step.SHOP -> {
                    // A non-blank token shows Next, and a blank one shows Skip. Both call
                    // stepForward, so only the label differs.
                    if (settings.relayToken.isNotBlank()) {
                        AppButton("Next", onClick = { stepForward(stepIndex, steps, index) })
                    }
                    FooterRow(
                        onBack = { stepBack(stepIndex, index) },
                        onSkip = if (settings.relayToken.isBlank()) ({ stepForward(stepIndex, steps, index) }) else null,
                    )
                }
                Step.PAIR -> {
                    // Here too, Next and Skip both call stepForward. The live paired flag only
                    // decides which of the two is offered.
                    if (paired) AppButton("Next", onClick = { stepForward(stepIndex, steps, index) })
                    FooterRow(
                        onBack = { stepBack(stepIndex, index) },
                        onSkip = if (!paired) ({ stepForward(stepIndex, steps, index) }) else null,
                    )
                }
                Step.PIN -> {
                    // finishing keeps the button busy while setup completes.
                    if (settings.pinHash.isNotEmpty()) {
                        // finishing is set before the coroutine starts, so the button shows its
                        // loading state at once. completeSetup then runs in the caller's scope
                        // with the given context.
                        AppButton(
                            if (Edition.isCounter) "Start" else "Start listening",
                            onClick = {
                                finishing.value = true
                                scope.launch { graph.completeSetup(context) }
                            },
                            loading = finishing.value,
                        )
                    }
                    // This step has no skip. Without a PIN only Back is shown, so setup cannot
                    // finish until a PIN is stored.
                    FooterRow(onBack = { stepBack(stepIndex, index) })
                }
                else -> {
                    // Reached by BATTERY and VOICE. Next is always enabled there, so those steps
                    // never block progress whatever their own settings hold.
                    AppButton("Next", onClick = { stepForward(stepIndex, steps, index) })
                    FooterRow(onBack = { stepBack(stepIndex, index) })
                }
            }
        }
    }
}
