package app.calroren.core

/**
 * Bank account numbers as the user types them and as bank notifications show them.
 */
object AccountFilter {
    /** True when the number has 7 to 20 digits once normalized. */
    fun isValid(account: String): Boolean = normalize(account).length in 7..20

    /** Keeps the digits only. */
    fun normalize(account: String): String = account.filter { it in '0'..'9' }

    /** "7730…2345": the first and last four digits; the whole number when it has 8 digits or fewer. */
    fun short(account: String): String {
        val digits = normalize(account)
        return if (digits.length <= 8) digits else digits.take(4) + "…" + digits.takeLast(4)
    }

    /** Pairs of different accounts that share their first and last four digits, so notifications can't tell them apart. */
    fun indistinguishable(accounts: List<String>): List<Pair<String, String>> {
        val distinct = accounts.map(::normalize).filter { it.isNotEmpty() }.distinct()
        val pairs = mutableListOf<Pair<String, String>>()
        for (i in distinct.indices) for (j in i + 1 until distinct.size) {
            val a = distinct[i]
            val b = distinct[j]
            if (a.take(4) == b.take(4) && a.takeLast(4) == b.takeLast(4)) pairs += a to b
        }
        return pairs
    }

    /**
     * True when an account as a notification shows it ("7730*****2345", "****2345" or in full) fits [account]:
     * its visible leading and trailing digits agree. Nothing visible matches nothing.
     */
    fun matches(shown: String, account: String): Boolean {
        val full = normalize(account)
        val text = shown.trim().filterNot { it == ' ' || it == '-' }
        val lead = text.takeWhile { it in '0'..'9' }
        if (lead.length == text.length) return lead.isNotEmpty() && lead == full
        val tail = text.takeLastWhile { it in '0'..'9' }
        return (lead.isNotEmpty() || tail.isNotEmpty()) && lead.length + tail.length <= full.length &&
            full.startsWith(lead) && full.endsWith(tail)
    }
}
