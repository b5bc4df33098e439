package app.calroren.core

/** A daily window in minutes past midnight; a start later than the end runs past midnight, equal ends is empty. */
class TimeWindow(val start: Int, val end: Int) {
    /** True when [minute] falls in the window, start included, end excluded. */
    fun contains(minute: Int): Boolean = when {
        start < end -> minute >= start && minute < end
        start > end -> minute >= start || minute < end
        else -> false
    }
}
