package app.calroren.service

import android.content.Context
import java.text.DateFormat
import java.util.Date

private const val PREFS = "diagnostics"
private const val DAY_MS = 24 * 60 * 60 * 1000L

/** The last error the app's own code met, for the diagnostics report. */
object ErrorLog {
    /** Keeps [message] as the last error, with the time. */
    fun record(context: Context, message: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("lastError", message)
            .putLong("lastErrorAt", System.currentTimeMillis())
            .apply()
    }

    /** "<time> <message>", or null when nothing was recorded. */
    fun last(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val message = prefs.getString("lastError", null) ?: return null
        val at = prefs.getLong("lastErrorAt", 0L)
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(at)) + " " + message
    }
}

/** Counts app starts over the last 24 hours: many starts mean the phone keeps stopping the app. */
object Uptime {
    /** Called once per process start. */
    fun recordStart(context: Context) {
        val now = System.currentTimeMillis()
        val kept = starts(context, now) + now
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("starts", kept.joinToString(","))
            .apply()
    }

    fun startsLastDay(context: Context): Int = starts(context, System.currentTimeMillis()).size

    private fun starts(context: Context, now: Long): List<Long> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("starts", "").orEmpty()
            .split(',').mapNotNull { it.toLongOrNull() }
            .filter { now - it < DAY_MS }
}
