/*
 * Decides what each posted notification means for payments. onNotification maps package and title
 * to a bank rule, stamps the last bank notification time, and drops banks that are switched off.
 * For non-SMS apps it also drops apps whose certificate isn't trusted, then passes the parser's
 * verdict to handle. handle records qualifying payments, speaks them unless silentReason gives a
 * reason, and forwards them over the link. Every path yields an outcome text, stored as a sample
 * when sample recording is on.
 */
package app.calroren.service

import android.content.Context
import app.calroren.core.AccountFilter
import app.calroren.core.Money
import app.calroren.core.NotificationParser
import app.calroren.core.ParseResult
import app.calroren.data.AppSettings
import app.calroren.data.PaymentEntity
import app.calroren.data.PaymentStore
import app.calroren.data.RulesStore
import app.calroren.data.SampleEntity
import app.calroren.data.SettingsStore
import app.calroren.link.RelayLink
import java.util.Calendar
import kotlinx.coroutines.CancellationException

/** Turns a bank notification into a recorded, announced and forwarded payment. */
class PaymentProcessor(
    private val context: Context,
    private val settings: SettingsStore,
    private val rules: RulesStore,
    private val payments: PaymentStore,
    private val verifier: BankVerifier,
    private val announcer: Announcer,
    private val link: RelayLink,
    private val subscription: SubscriptionChecker,
) {
    /** A parser over the rules in use. */
    fun parser(): NotificationParser = NotificationParser(rules.state.value.rules)

    /** Handles one posted notification; for SMS apps [title] is the sender. */
    suspend fun onNotification(packageName: String, title: String, text: String, postedAt: Long) {
        try {
            val parser = parser()
            // Notifications from unknown senders return before any status or sample is written.
            val bank = parser.bankFor(packageName, title) ?: return
            // Stamped even for banks that are ignored below.
            settings.updateStatus { it.copy(lastBankNotificationAt = postedAt) }
            val s = settings.current()
            val viaSms = packageName in rules.state.value.rules.smsApps
            val outcome = when {
                bank.id !in s.enabledBanks -> "Ignored: bank turned off"
                // Notifications from listed SMS apps skip the certificate check.
                !viaSms && !verifier.isTrusted(bank, packageName) -> "Ignored: bank app certificate not trusted"
                else -> handle(parser.explain(packageName, title, text, postedAt), text, s)
            }
            if (s.recordSamples) payments.addSample(SampleEntity(postedAt, packageName, text, outcome))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors other than cancellation are logged and the notification is dropped without a
            // sample.
            ErrorLog.record(context, "Reading a notification from $packageName failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private suspend fun handle(result: ParseResult, text: String, s: AppSettings): String = when (result) {
        is ParseResult.Payment -> {
            val event = result.event
            val account = event.account
            val accounts = s.accountsToAnnounce
            when {
                // An empty account list announces every account. Once the list has entries, a
                // payment without an account is never announced.
                accounts.isNotEmpty() && (account == null || accounts.none { AccountFilter.matches(account, it) }) ->
                    "Not announced: other account"
                // Both amounts are in minor units, so a minimum of 10_000 MVR rejects 99 rufiyaa
                // 99 laari.
                event.amountMinor < s.minAmountMinor -> "Not announced: under minimum"
                else -> {
                    // Stored before deciding whether to speak, so silent payments are still
                    // recorded.
                    payments.insert(
                        PaymentEntity(
                            timestamp = event.postedAt, amountMinor = event.amountMinor, currency = event.currency,
                            sender = event.sender, account = account, bankId = event.bankId, viaSms = event.viaSms,
                        ),
                    )
                    val silent = silentReason(s)
                    if (silent == null) announcer.announce(event, s)
                    // Forwarded to counters whether or not this phone spoke.
                    link.sendPayment(event)
                    "Payment ${Money.format(event.amountMinor, event.currency)} " +
                        (silent?.let { "(recorded, not spoken: $it)" } ?: "(announced)")
                }
            }
        }
        // These verdicts are neither stored nor forwarded, only spoken; with readRawFallback the
        // notification text is read out as it is.
        ParseResult.CreditWithoutAmount, ParseResult.AmbiguousAmount -> {
            val verdict = if (result == ParseResult.CreditWithoutAmount) "Credit without amount" else "Credit with several amounts"
            val silent = silentReason(s)
            if (silent == null) announcer.say(if (s.readRawFallback) text else "Payment received. Check the bank app.", s)
            "$verdict " + (silent?.let { "(not spoken: $it)" } ?: "(announced)")
        }
        is ParseResult.Ignored -> "Ignored: ${result.reason}"
    }

    /** Why this phone stays quiet now, or null when it speaks. */
    private fun silentReason(s: AppSettings): String? {
        // Checks quiet hours first, then a stopped subscription, then counters. With speakLocally
        // off and at least one counter, this phone stays quiet.
        val now = Calendar.getInstance()
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return when {
            s.quietHoursEnabled && s.quietHours.contains(minute) -> "quiet hours"
            subscription.state.value.stopped -> "subscription stopped"
            !s.speakLocally && link.hasCounters() -> "counters speak"
            else -> null
        }
    }
}
