/*
 * Hosts the only activity and its Compose UI. While settings say setup isn't done, the setup
 * wizard fills the screen; after that, a bottom bar and a back stack of owner destinations choose
 * the screen. The stack is a saveable list kept in AppHost. Screens get open and back callbacks
 * that push onto it and pop from it, and the bottom bar resets it. OwnerScreen maps the top of the
 * stack to a route, showing a PIN prompt in front of Settings and Devices while the app lock is
 * locked. The small pages at the end read from the graph and write settings in launched
 * coroutines.
 */
package app.calroren

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.data.AppSettings
import app.calroren.service.KeepAliveService
import app.calroren.ui.AnnounceRoute
import app.calroren.ui.ChangePinPage
import app.calroren.ui.CheckInsRoute
import app.calroren.ui.DevicesRoute
import app.calroren.ui.DiagnosticsScreen
import app.calroren.ui.DisplayRoute
import app.calroren.ui.KeepRunningCard
import app.calroren.ui.LocalSnackbar
import app.calroren.ui.OwnerDest
import app.calroren.ui.OwnerHomeRoute
import app.calroren.ui.OwnerSettingsRoute
import app.calroren.ui.Page
import app.calroren.ui.PaymentList
import app.calroren.ui.PinPrompt
import app.calroren.ui.RulesRoute
import app.calroren.ui.SetupWizard
import app.calroren.ui.TopBar
import app.calroren.ui.VoiceSection
import app.calroren.ui.dayRange
import app.calroren.ui.toRow
import app.calroren.ui.totalText
import kotlinx.coroutines.launch

/** The one activity: the setup wizard until setup is done, then the owner screens. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listening goes on after a restart of the app once setup is done.
        if (graph.settings.current().setupDone) KeepAliveService.start(this)
        setContent { MaterialTheme { AppHost() } }
    }
}

/** The screens the bottom bar reaches, with their labels. */
private val tabs = listOf(
    Triple(OwnerDest.HOME, "Home", Icons.Filled.Home),
    Triple(OwnerDest.DEVICES, "Devices", Icons.Filled.Devices),
    Triple(OwnerDest.DISPLAY, "Display", Icons.Filled.QrCode2),
    Triple(OwnerDest.SETTINGS, "Settings", Icons.Filled.Settings),
    Triple(OwnerDest.DIAGNOSTICS, "Diagnostics", Icons.Filled.Info),
)

@Composable
private fun AppHost() {
    val graph = LocalContext.current.graph
    val snackbar = remember { SnackbarHostState() }
    // Settings arrive as a flow, so when setupDone changes anywhere, the wizard and owner screens
    // swap without more wiring.
    val settings by graph.settings.settings.collectAsStateWithLifecycle()
    // The screens opened so far; system back returns to the one before.
    var stack by rememberSaveable { mutableStateOf(listOf(OwnerDest.HOME)) }
    // open pushes even a destination that is already on top, so opening the same screen twice
    // needs two backs.
    val open: (OwnerDest) -> Unit = { stack = stack + it }
    // back never pops the last entry, so the stack keeps at least one screen and stack.last()
    // can't fail.
    val back: () -> Unit = { if (stack.size > 1) stack = stack.dropLast(1) }
    CompositionLocalProvider(LocalSnackbar provides snackbar) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = {
                if (settings.setupDone) NavigationBar {
                    // A tap replaces the whole stack: Home alone, or Home then the tab. Tapping
                    // Devices, then Settings, gives [HOME, SETTINGS], so back from any tab lands
                    // on home.
                    tabs.forEach { (dest, label, icon) ->
                        NavigationBarItem(
                            selected = stack.last() == dest,
                            onClick = { stack = if (dest == OwnerDest.HOME) listOf(dest) else listOf(OwnerDest.HOME, dest) },
                            icon = { Icon(icon, null) },
                            label = { Text(label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // The bottom bar is gated on the same flag, so the wizard shows without it.
                if (!settings.setupDone) {
                    SetupWizard(settings)
                    // Setup run again from Settings also ends on home.
                    LaunchedEffect(Unit) { stack = listOf(OwnerDest.HOME) }
                } else {
                    // At the root, back handling is off and system back falls through to the
                    // default behaviour.
                    BackHandler(enabled = stack.size > 1, onBack = back)
                    // Only the top of the stack is composed; screens below it leave composition
                    // until back returns to them.
                    OwnerScreen(stack.last(), settings, open, back)
                }
            }
        }
    }
}

/** Routes one destination to its screen; Settings and Devices ask for the PIN while locked. */
@Composable
private fun OwnerScreen(dest: OwnerDest, settings: AppSettings, open: (OwnerDest) -> Unit, back: () -> Unit) {
    val graph = LocalContext.current.graph
    val locked by graph.lock.locked.collectAsStateWithLifecycle()
    // The lock is read on every composition, so if it locks while Settings or Devices is open, the
    // prompt takes the screen's place.
    if (locked && (dest == OwnerDest.SETTINGS || dest == OwnerDest.DEVICES)) {
        // onBack pops the stack, so leaving the prompt goes back to the previous screen without
        // opening the locked one.
        PinPrompt("Enter your PIN to open ${if (dest == OwnerDest.SETTINGS) "Settings" else "Devices"}.", onBack = back)
        return
    }
    when (dest) {
        // No screen shows support messages, so that entry stays on home.
        OwnerDest.HOME, OwnerDest.SUPPORT -> OwnerHomeRoute(settings, open)
        OwnerDest.DEVICES -> DevicesRoute(settings, back)
        OwnerDest.DISPLAY -> DisplayRoute(settings, back)
        OwnerDest.SETTINGS -> OwnerSettingsRoute(settings, back, open)
        OwnerDest.DIAGNOSTICS -> DiagnosticsScreen(settings, back)
        OwnerDest.PAYMENTS -> PaymentsPage(back)
        OwnerDest.CHECK_INS -> CheckInsRoute(settings, back)
        OwnerDest.KEEP_RUNNING -> KeepRunningPage(settings, back)
        OwnerDest.CHANGE_PIN -> ChangePinPage(back)
        OwnerDest.VOICE -> VoicePage(settings, back)
        OwnerDest.ANNOUNCE -> AnnounceRoute(settings, back)
        OwnerDest.RULES -> RulesRoute(settings, back)
    }
}

/** Today's payments, newest first. */
@Composable
private fun PaymentsPage(onBack: () -> Unit) {
    val graph = LocalContext.current.graph
    // The range is computed once per visit, so a page left open past midnight keeps the day it was
    // opened on.
    val (start, end) = remember { dayRange(0) }
    // The flow is remembered so that recomposition doesn't start a new query. It shows an empty
    // list until the first query returns.
    val payments by remember { graph.payments.between(start, end) }.collectAsStateWithLifecycle(emptyList())
    Page {
        TopBar("Today's payments", onBack)
        Text(totalText(payments), style = MaterialTheme.typography.headlineSmall)
        // Rows get an empty onOpen, so tapping one here does nothing.
        if (payments.isEmpty()) Text("No payments yet today.") else PaymentList(payments.map { it.toRow() }, onOpen = {})
    }
}

/** Voice and quiet hours. */
@Composable
private fun VoicePage(settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val graph = context.graph
    val scope = rememberCoroutineScope()
    val ttsProblem by graph.announcer.problem.collectAsStateWithLifecycle()
    Page {
        TopBar("Voice", onBack)
        VoiceSection(
            settings = settings,
            dhivehiReady = graph.announcer.missingDhivehiClips.isEmpty(),
            ttsProblem = ttsProblem,
            onUpdate = { t -> scope.launch { graph.settings.update(t) } },
            onTest = { graph.announcer.test(settings) },
            onTtsSettings = {
                runCatching { context.startActivity(Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            },
            showPayerName = true,
        )
    }
}

/** The phone maker's background guide and its confirmation. */
@Composable
private fun KeepRunningPage(settings: AppSettings, onBack: () -> Unit) {
    val graph = LocalContext.current.graph
    val scope = rememberCoroutineScope()
    Page {
        TopBar("Keep running", onBack)
        // The toggle only writes keepRunningConfirmed; the card redraws from settings once the
        // update lands.
        KeepRunningCard(settings.keepRunningConfirmed) { on ->
            scope.launch { graph.settings.update { it.copy(keepRunningConfirmed = on) } }
        }
    }
}
