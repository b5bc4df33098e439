package app.calroren.core.link

/** How often the owner phone checks in with its counters. */
object CheckIn {
    /** The intervals the user can pick, in minutes. */
    val CHOICES_MINUTES: List<Int> = listOf(5, 15, 30, 60)

    private const val MINUTE = 60_000L

    /** Keeps an interval between 5 and 60 minutes. */
    fun clamp(ms: Long): Long = ms.coerceIn(5 * MINUTE, 60 * MINUTE)

    /** Silence after which counters warn: three missed check-ins. */
    fun silentAfterMs(intervalMs: Long): Long = 3 * intervalMs

    /** "15 minutes", "1 hour", "3 hours", "1 hour 30 minutes". */
    fun describeDuration(ms: Long): String {
        val minutes = ms / MINUTE
        val hours = minutes / 60
        val rest = minutes % 60
        fun plural(n: Long, unit: String) = if (n == 1L) "1 $unit" else "$n ${unit}s"
        return when {
            hours == 0L -> plural(rest, "minute")
            rest == 0L -> plural(hours, "hour")
            else -> plural(hours, "hour") + " " + plural(rest, "minute")
        }
    }

    /** Check-ins a day at [intervalMs]. */
    fun messagesPerDay(intervalMs: Long): Long = 86_400_000L / intervalMs.coerceAtLeast(1)
}
