/*
 * Turns one bank notification or SMS into a payment or a verdict. explain finds the bank by
 * package, or by sender for listed SMS apps. It applies the bank's ignore patterns before its
 * credit patterns, so an ignore match wins, and only then collects amounts. Exactly one distinct
 * amount gives a Payment. None gives CreditWithoutAmount and several give AmbiguousAmount, so
 * callers can tell them apart. Patterns are compiled case-insensitively on every call.
 */
package app.calroren.core

/** A payment read from a bank notification or SMS. */
data class PaymentEvent(
    val bankId: String,
    val amountMinor: Long,
    val currency: String,
    val sender: String?,
    val account: String?,
    val postedAt: Long,
    val viaSms: Boolean,
)

/** What the parser made of one notification. */
sealed class ParseResult {
    data class Payment(val event: PaymentEvent) : ParseResult()
    data object CreditWithoutAmount : ParseResult()
    data object AmbiguousAmount : ParseResult()
    data class Ignored(val reason: String) : ParseResult()
}

/** Reads bank notifications with [rules]. */
class NotificationParser(private val rules: Rules) {
    /** The bank a notification comes from: by app package, or for an SMS app by the SMS sender. */
    fun bankFor(packageName: String, sender: String): BankRule? =
        rules.banks.firstOrNull { packageName in it.packages }
            ?: if (packageName in rules.smsApps) {
                // Sender lookup is only a fallback for SMS apps: the trimmed sender is compared
                // case-insensitively with each bank's smsSenders.
                rules.banks.firstOrNull { b -> b.smsSenders.any { it.equals(sender.trim(), ignoreCase = true) } }
            } else null

    /** The verdict on one notification, with the reason when it is ignored. */
    fun explain(packageName: String, sender: String, text: String, postedAt: Long): ParseResult {
        val bank = bankFor(packageName, sender) ?: return ParseResult.Ignored("not from a bank in the rules")
        if (bank.ignore.any { regex(it).containsMatchIn(text) }) return ParseResult.Ignored("matches an ignore rule")
        if (bank.credit.none { regex(it).containsMatchIn(text) }) return ParseResult.Ignored("not a credit")
        val amounts = if (bank.amount.isBlank()) emptyList() else
            regex(bank.amount).findAll(text).mapNotNull { minorOf(it.groupValues.getOrNull(1) ?: it.value) }.distinct().toList()
        return when (amounts.size) {
            0 -> ParseResult.CreditWithoutAmount
            1 -> ParseResult.Payment(
                PaymentEvent(
                    bankId = bank.id,
                    amountMinor = amounts[0],
                    currency = bank.currency,
                    sender = bank.sender?.let { group(it, text) },
                    account = bank.account?.let { group(it, text) },
                    postedAt = postedAt,
                    viaSms = packageName in rules.smsApps,
                )
            )
            else -> ParseResult.AmbiguousAmount
        }
    }

    private fun regex(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE)

    /**
     * Null when nothing matches, when there is no group 1, or when the group is blank after
     * trimming.
     */
    private fun group(pattern: String, text: String): String? =
        regex(pattern).find(text)?.groupValues?.getOrNull(1)?.trim()?.ifEmpty { null }

    /** "1,250.50" -> 125050, "150" -> 15000; null when it is no amount. */
    private fun minorOf(amount: String): Long? {
        // "1,250.5" becomes "1250.5", split into ["1250", "5"]; the fraction pads to "50", giving
        // 125050.
        val parts = amount.filterNot { it == ',' || it.isWhitespace() }.split('.')
        // Rejects "1.2.3", ".50" and any part with a non-digit.
        if (parts.size > 2 || parts[0].isEmpty() || parts.any { p -> p.any { it !in '0'..'9' } }) return null
        val fraction = parts.getOrElse(1) { "" }
        if (fraction.length > 2) return null
        // toLongOrNull returns null for a whole part too long for a Long.
        return parts[0].toLongOrNull()?.let { it * 100 + fraction.padEnd(2, '0').toLong() }
    }
}
