/*
 * Reads the phone's listener access, battery exemption, background restriction, notification
 * permission and alarm volume into one immutable Health snapshot, and offers an action that asks
 * for the battery exemption. Values are read once, in read, so a snapshot goes stale when the user
 * changes a setting and must be read again. readerRunning is taken from PaymentListener's
 * connected flow, not from the system.
 */
package app.calroren.service

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** A snapshot of what the app needs from the phone to hear and speak payments. */
class Health(
    private val context: Context,
    val notificationAccess: Boolean,
    val readerRunning: Boolean,
    val batteryUnrestricted: Boolean,
    val ignoringBatteryOptimisations: Boolean,
    val canPostNotifications: Boolean,
    val alarmVolume: Float,
) {
    /** Asks the system to exempt this app from battery optimisation, or opens the list when it can't. */
    fun requestIgnoreBatteryOptimisations() {
        // The direct request can fail when no activity handles it, and the general exemption list
        // is opened instead. Both attempts are wrapped so neither throws, and NEW_TASK lets them
        // start from a non-activity context.
        runCatching {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            runCatching {
                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    companion object {
        /** Reads the current state of the phone. */
        fun read(context: Context): Health {
            val pkg = context.packageName
            // From API 27 the system is asked about this app's PaymentListener component; below
            // that, only the package's presence among enabled listener packages is checked.
            val access = if (Build.VERSION.SDK_INT >= 27) {
                context.getSystemService(NotificationManager::class.java)
                    ?.isNotificationListenerAccessGranted(ComponentName(context, PaymentListener::class.java)) == true
            } else {
                pkg in NotificationManagerCompat.getEnabledListenerPackages(context)
            }
            // A missing PowerManager counts as not exempt.
            val ignoring = context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(pkg) == true
            // Background restriction exists from API 28; on older phones it counts as not
            // restricted.
            val restricted = Build.VERSION.SDK_INT >= 28 &&
                context.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted == true
            // The POST_NOTIFICATIONS runtime permission exists from API 33; below that it counts
            // as granted.
            val permitted = Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            val audio = context.getSystemService(AudioManager::class.java)
            val max = audio?.getStreamMaxVolume(AudioManager.STREAM_ALARM) ?: 0
            val current = audio?.getStreamVolume(AudioManager.STREAM_ALARM) ?: 0
            // Fraction of the alarm stream's maximum: 5 of 7 gives about 0.71. A missing
            // AudioManager or a zero maximum gives 0.
            val volume = if (max > 0) current.toFloat() / max else 0f
            // batteryUnrestricted needs both the exemption and no background restriction.
            return Health(
                context = context,
                notificationAccess = access,
                readerRunning = PaymentListener.connected.value,
                batteryUnrestricted = ignoring && !restricted,
                ignoringBatteryOptimisations = ignoring,
                canPostNotifications = NotificationManagerCompat.from(context).areNotificationsEnabled() && permitted,
                alarmVolume = volume.coerceIn(0f, 1f),
            )
        }

        /** True when the package is installed and visible to this app. */
        fun isInstalled(context: Context, packageName: String): Boolean =
            runCatching { context.packageManager.getPackageInfo(packageName, 0) }.isSuccess
    }
}
