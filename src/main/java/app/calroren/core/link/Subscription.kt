package app.calroren.core.link

import kotlinx.serialization.Serializable

/** The owner phone's listening state as a counter last heard it. */
@Serializable
data class OwnerStatus(val listening: Boolean = true, val at: Long = 0)

/** The shop's relay account as the relay reports it. */
@Serializable
data class RelayAccount(val contact: String = "", val paid: Boolean = false, val expiresAt: Long = 0, val plan: String = "")

/** Where the shop's subscription stands. */
sealed class SubscriptionLevel {
    /** No account: the phone never joined. */
    data object None : SubscriptionLevel()
    data object Active : SubscriptionLevel()
    data class Stopped(val why: Why) : SubscriptionLevel()

    enum class Why { EXPIRED, UNPAID }
}

/** Reads the relay account into a level and the banner it needs. */
object Subscription {
    data class Message(val text: String, val title: String?)

    /** The level of [account]; paid and not yet expired is the only active one. */
    fun levelOf(account: RelayAccount?): SubscriptionLevel = when {
        account == null -> SubscriptionLevel.None
        account.paid && account.expiresAt > System.currentTimeMillis() -> SubscriptionLevel.Active
        !account.paid && account.expiresAt == 0L -> SubscriptionLevel.Stopped(SubscriptionLevel.Why.UNPAID)
        else -> SubscriptionLevel.Stopped(SubscriptionLevel.Why.EXPIRED)
    }

    /** The banner for [level], or null when there is nothing to say. */
    fun message(level: SubscriptionLevel, contact: String): Message? {
        if (level !is SubscriptionLevel.Stopped) return null
        val text = when (level.why) {
            SubscriptionLevel.Why.EXPIRED -> "The subscription has expired. Renew it to keep your counters updated."
            SubscriptionLevel.Why.UNPAID -> "The subscription is not paid. Pay for it to keep your counters updated."
        }
        return Message(if (contact.isBlank()) text else "$text Contact: ${contact.trim()}", "Subscription ended")
    }
}
