/*
 * Runs as a foreground service with an ongoing status notification and drives the app's periodic
 * work from one coroutine on the app graph's scope. Each start command posts the notification
 * again and resends to owner-side pairings never delivered to. It starts the loop only if none is
 * running. Each round checks the subscription, sends a check-in and may speak a no-payment
 * warning, then sleeps for the configured interval. onDestroy cancels the loop, and START_STICKY
 * asks the system to recreate the service after it is killed.
 */
package app.calroren.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.calroren.AppGraph
import app.calroren.data.AppSettings
import app.calroren.graph
import app.calroren.link.PairingSide
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Keeps the app alive in the foreground, checks in with paired counters and warns when payments stop. */
class KeepAliveService : Service() {
    /**
     * Non-null while a loop runs, so repeated start commands don't launch a second one.
     */
    private var loop: Job? = null
    /**
     * The silence baseline while no payment is recorded; it resets whenever a new service instance
     * is created.
     */
    private val startedAt = System.currentTimeMillis()
    /**
     * Zero means no warning yet from this instance.
     */
    private var lastWarningAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A failure to go foreground is logged, and the rest of the command still runs.
        runCatching { goForeground() }.onFailure { ErrorLog.record(this, "Could not start the status notification: ${it.message}") }
        val graph = applicationContext.graph
        // A counter not reached yet, such as one just paired, gets at once what Resend sends it.
        val unsynced = graph.pairings.pairings.value.filter { it.side == PairingSide.OWNER && it.lastDeliveredAt == 0L }
        // Owner pairings are resent on every start while their lastDeliveredAt stays 0.
        if (unsynced.isNotEmpty()) graph.scope.launch { unsynced.forEach { graph.link.resend(it.id) } }
        if (loop == null) {
            loop = graph.scope.launch {
                while (isActive) {
                    // Settings are read at the start of each round, so a changed interval takes
                    // effect from the next sleep.
                    val s = graph.settings.current()
                    try {
                        graph.subscription.check()
                        graph.link.sendCheckIn()
                        warnWhenSilent(graph, s)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ErrorLog.record(applicationContext, "Check-in failed: ${e.message ?: e.javaClass.simpleName}")
                    }
                    // The delay is outside the try, so a failed round still waits before the next
                    // one.
                    delay(s.checkInEveryMs)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        loop?.cancel()
        loop = null
        super.onDestroy()
    }

    /** Says the no-payment warning at most once per silence period, inside opening hours. */
    private fun warnWhenSilent(graph: AppGraph, s: AppSettings) {
        if (!s.heartbeatEnabled) return
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        // Opening hours are checked in minutes since midnight: 14:30 is 870.
        if (!s.openingHours.contains(calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))) return
        // A silence setting below one hour is treated as one hour.
        val silenceMs = s.silenceHours.coerceAtLeast(1) * HOUR_MS
        val since = graph.payments.lastPaymentAt().takeIf { it > 0 } ?: startedAt
        // Speaks only if the silence exceeds the period and the last warning is at least one
        // period old. With 3 hours and the last payment 4 h ago it says "No payments for 4 hours",
        // then stays quiet for 3 h.
        if (now - since <= silenceMs || now - lastWarningAt < silenceMs) return
        lastWarningAt = now
        // Whole hours, rounded down.
        val hours = (now - since) / HOUR_MS
        graph.announcer.say("No payments for $hours hour${if (hours == 1L) "" else "s"}. Check that the bank app is logged in.", s)
    }

    private fun goForeground() {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Status", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Tapping the notification opens the launcher activity; there is no tap action if the
        // package has none.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Listening for payments")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // The dataSync type applies from API 29; 0 is passed below that.
        val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    companion object {
        private const val CHANNEL = "status"
        private const val NOTIFICATION_ID = 1
        private const val HOUR_MS = 3_600_000L

        /** Starts (or keeps) the service; the system may refuse from the background. */
        fun start(context: Context) {
            // The system can refuse a background start by throwing; the failure is swallowed.
            runCatching { ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java)) }
        }
    }
}
