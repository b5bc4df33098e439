package app.calroren.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** How one bank's notifications (or SMS) are read. Patterns are case-insensitive Java regexes. */
@Serializable
data class BankRule(
    val id: String,
    val name: String,
    val packages: List<String> = emptyList(),
    val smsSenders: List<String> = emptyList(),
    val smsFor: String? = null,
    val certSha256: List<String> = emptyList(),
    val credit: List<String> = emptyList(),
    val ignore: List<String> = emptyList(),
    val amount: String = "",
    val currency: String = "MVR",
    val account: String? = null,
    val sender: String? = null,
)

/** The bank rules, and the SMS apps whose messages stand in for bank apps. */
@Serializable
data class Rules(val version: Int = 1, val banks: List<BankRule>, val smsApps: List<String> = emptyList())

/** The rules in use, and whether they came from the user rather than the app. */
data class RulesState(val rules: Rules, val isCustom: Boolean)

/** Reads and checks a rules file. */
object RulesFormat {
    private val json = Json { ignoreUnknownKeys = true }

    /** Parses [text]; throws IllegalArgumentException saying what is wrong. */
    fun parse(text: String): Rules {
        val rules = try {
            json.decodeFromString(Rules.serializer(), text)
        } catch (e: SerializationException) {
            throw IllegalArgumentException("not a valid rules file")
        }
        require(rules.banks.isNotEmpty()) { "no banks in the rules" }
        for (bank in rules.banks) {
            require(bank.id.isNotBlank() && bank.name.isNotBlank()) { "a bank without an id or a name" }
            val patterns = bank.credit + bank.ignore + listOfNotNull(bank.amount.ifBlank { null }, bank.account, bank.sender)
            for (p in patterns) {
                try {
                    Regex(p, RegexOption.IGNORE_CASE)
                } catch (e: IllegalArgumentException) {
                    throw IllegalArgumentException("bad pattern for ${bank.id}: $p")
                }
            }
        }
        return rules
    }
}
