/*
 * Builds every store and service once and wires them together. File-backed stores live under the
 * app's private files directory, and later objects take earlier ones as constructor arguments, so
 * each property must stay below the ones it uses. All of them share one app-long scope on the IO
 * dispatcher, whose SupervisorJob stops one failed child from cancelling the rest. completeSetup
 * saves the setupDone flag first, then starts the keep-alive service and asks the system to rebind
 * the notification listener.
 */
package app.calroren

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import app.calroren.data.LogoStore
import app.calroren.data.PaymentStore
import app.calroren.data.RulesStore
import app.calroren.data.SettingsStore
import app.calroren.link.PairingStore
import app.calroren.link.RelayClient
import app.calroren.link.RelayLink
import app.calroren.service.Announcer
import app.calroren.service.BankVerifier
import app.calroren.service.KeepAliveService
import app.calroren.service.PaymentListener
import app.calroren.service.PaymentProcessor
import app.calroren.service.Setup
import app.calroren.service.SubscriptionChecker
import app.calroren.ui.AppLock
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Every store and service of the app, built once by [CalrorenApp]. */
class AppGraph(app: Context) {
    /**
     * The application context outlives any activity, so the graph never holds a screen alive.
     */
    val context: Context = app.applicationContext
    private val files = context.filesDir

    /** Lives as long as the app. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val settings = SettingsStore(File(files, "settings.json"), File(files, "status.json"))
    val payments = PaymentStore(context)
    val rules = RulesStore(context, settings)
    val logos = LogoStore(File(files, "logo.png"))
    val pairings = PairingStore(File(files, "pairings.json"))
    val relay = RelayClient()
    val link = RelayLink(context, pairings, settings, logos, relay)
    val subscription = SubscriptionChecker(File(files, "subscription.json"), settings, relay)
    val bankVerifier = BankVerifier(context, settings)
    val announcer = Announcer(context)
    val processor = PaymentProcessor(context, settings, rules, payments, bankVerifier, announcer, link, subscription)
    val lock = AppLock(settings, context)
    val setup = Setup(settings)

    /** Ends setup and starts listening: the notification reader and the keep-alive service. */
    suspend fun completeSetup(context: Context) {
        settings.update { it.copy(setupDone = true) }
        KeepAliveService.start(context)
        // runCatching stops a failed rebind request from breaking setup, which is already saved by
        // this point.
        runCatching { NotificationListenerService.requestRebind(ComponentName(context, PaymentListener::class.java)) }
    }
}
