package app.calroren.core

import java.util.Locale

/** Amounts in minor units (laari) as text. */
object Money {
    /** "MVR 1,250.50". */
    fun format(amountMinor: Long, currency: String = "MVR"): String {
        val sign = if (amountMinor < 0) "-" else ""
        val abs = Math.abs(amountMinor)
        return String.format(Locale.ROOT, "%s%s %,d.%02d", sign, currency, abs / 100, abs % 100)
    }
}

/** The bank label typed for a QR on the counter display. */
object BankLabels {
    /** Drops leading spaces and odd characters, collapses runs of spaces, keeps 12 characters at most. */
    fun clean(label: String): String =
        label.filter { it.isLetterOrDigit() || it.isWhitespace() || it in "&-." }
            .trimStart()
            .replace(Regex("\\s+"), " ")
            .take(12)
}
