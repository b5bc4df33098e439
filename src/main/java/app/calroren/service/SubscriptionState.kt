package app.calroren.service

import app.calroren.core.link.RelayAccount
import app.calroren.core.link.Subscription
import app.calroren.core.link.SubscriptionLevel
import kotlinx.serialization.Serializable

/**
 * Stored subscription status: the relay account, when it was last checked and tried,
 * the locked server and token, and what was last notified.
 */
@Serializable
data class SubscriptionState(
    val account: RelayAccount? = null,
    val host: String = "",
    val checkedAt: Long = 0L,
    val triedAt: Long = 0L,
    val stopped: Boolean = false,
    val lockedServer: String = "",
    val lockedToken: String = "",
    val notifiedDay: String = "",
    val notifiedTitle: String = ""
) {
    // When stopped, the account's own Stopped level is kept, otherwise it falls back to EXPIRED.
    val level: SubscriptionLevel get() = if (stopped) {
        (Subscription.levelOf(account) as? SubscriptionLevel.Stopped)
            ?: SubscriptionLevel.Stopped(SubscriptionLevel.Why.EXPIRED)
    } else {
        // Not stopped: the account alone decides the level, so a Stopped level that levelOf
        // reports still applies here.
        Subscription.levelOf(account)
    }

    /**
     * Built from level, so the stopped flag shapes the message too; a missing account or contact
     * passes an empty string.
     */
    val message: Subscription.Message? get() = Subscription.message(level, account?.contact.orEmpty())
}
