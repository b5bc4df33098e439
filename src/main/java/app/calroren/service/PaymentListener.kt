/*
 * A system-bound notification reader that publishes its connection state through a process-wide
 * flow and forwards each notification's package, title and text to the payment processor.
 * Connecting sets the flow true and stamps the connection time in the status. Disconnecting or
 * being destroyed sets it false. Processing is launched on the app graph's scope, so the callback
 * returns at once.
 */
package app.calroren.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.calroren.graph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The notification reader: hands every posted notification to the payment processor. */
class PaymentListener : NotificationListenerService() {

    override fun onListenerConnected() {
        state.value = true
        applicationContext.graph.settings.updateStatus { it.copy(listenerConnectedAt = System.currentTimeMillis()) }
    }

    override fun onListenerDisconnected() {
        state.value = false
    }

    override fun onDestroy() {
        state.value = false
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // Skips the app's own notifications so it never reads them back.
        if (sbn == null || sbn.packageName == packageName) return
        val extras = sbn.notification?.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // The expanded big text is preferred, then the short text; if both are missing the text is
        // empty.
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT))
            ?.toString().orEmpty()
        val graph = applicationContext.graph
        graph.scope.launch { graph.processor.onNotification(sbn.packageName, title, text, sbn.postTime) }
    }

    companion object {
        /**
         * Held in the companion so Health.read can see it without a service reference; it is
         * shared by every instance in the process.
         */
        private val state = MutableStateFlow(false)

        /** True while the system has this reader connected. */
        val connected: StateFlow<Boolean> = state.asStateFlow()
    }
}
