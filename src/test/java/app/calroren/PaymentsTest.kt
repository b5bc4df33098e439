/*
 * Robolectric tests feed bank notifications to PaymentListener through postNotification and check
 * what the app makes of them under the owner's settings: stored payments, lines spoken by the
 * TextToSpeech shadow, encrypted messages sent to a paired counter's relay topic, and the outcome
 * text of recorded samples. Settings are changed directly between notifications or through the
 * announce page's controls. read posts the same BML credit and returns the newest sample's
 * outcome, so recordSamples must be on for it to finish; payments counts all stored payments.
 */
package app.calroren

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.calroren.link.Pairing
import app.calroren.link.PairingCrypto
import app.calroren.link.PairingSide
import app.calroren.service.PaymentListener
import java.util.Base64
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Package name given to the installed bank app and to posted BML notifications.
 */
private const val BML = "mv.bml.app"
/**
 * MVR 150.00 to an account shown only by its first four and last four digits, 7730 and 2345.
 */
private const val BML_CREDIT = "You have received MVR 150.00 from AHMED ALI to account 7730*****2345."

/** Jobs 4, 6 and 10: bank notifications become recorded, spoken and forwarded payments, as the owner chose. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun paymentIsRecordedShownSpokenAndSentToCounters() {
        ownerPhone { it.copy(speakSender = true) }
        // Both bank apps are installed so the reader can check each one's signing certificate.
        installBankApp(BML)
        installBankApp("mv.mib.app")
        launch().use {
            postNotification(BML, "BML", BML_CREDIT)
            compose.waitForText("MVR 150.00")
            compose.onNodeWithText("1 payment", substring = true).assertExists()
            // spoken() reports the voice as ready on each call; polling waits for the first line.
            compose.waitUntil(20_000) { spoken().isNotEmpty() }
            // With speakSender on, the sender is spoken as "Ahmed Ali" and 150.00 as whole
            // rufiyaa.
            assertEquals(listOf("Received 150 rufiyaa from Ahmed Ali"), spoken())
            compose.onNodeWithText("TODAY").performScrollTo().performClick()
            compose.waitForText("Today's payments")

            // With a paired counter the payment goes to its topic, and the counter speaks instead.
            RelayStub.ensureRunning()
            // A 32-byte key 0..31 shared with the counter, and a topic made unique per run so the
            // in-memory relay gives no earlier messages.
            val key = ByteArray(32) { it.toByte() }
            val topic = "pay" + System.nanoTime()
            app.graph.pairings.add(
                Pairing("c1", PairingSide.OWNER, "Counter", "https://push-server.example", topic = topic,
                    key = Base64.getEncoder().encodeToString(key), createdAt = 1),
            )
            // A second payment from the other bank, 1,250.50, brings today's total to 150.00 +
            // 1,250.50 = 1,400.50.
            postNotification("mv.mib.app", "MIB", "Credit of MVR 1,250.50 to A/C 9010****5000 from FATHIMA HASSAN")
            // The page's total, on its own line under the title.
            compose.waitForText("MVR 1,400.50")
            var sent = emptyList<String>()
            compose.waitUntil(20_000) {
                sent = app.graph.relay.poll("https://push-server.example", topic, null, null).map { it.message }
                sent.isNotEmpty()
            }
            // single() requires exactly one message on the topic; it is decrypted with the shared
            // key and must carry the amount in minor units, 125050.
            val message = PairingCrypto.decrypt(key, sent.single())
            assertTrue(message, "\"type\":\"payment\"" in message && "\"amountMinor\":125050" in message)
            // Still one spoken line: with a counter paired, the second payment is not spoken on
            // this phone.
            assertEquals(1, spoken().size)
        }
    }

    @Test fun onlyChosenPaymentsAreRecordedAndSpoken() {
        // recordSamples on so read() can get each outcome; the announced account 9999…5678 does
        // not match the credit's 7730…2345.
        ownerPhone { it.copy(recordSamples = true, announceAccounts = listOf("9999 1234 5678")) }
        installBankApp(BML)
        val reader = Robolectric.buildService(PaymentListener::class.java).create().get()
        reader.onListenerConnected()
        reader.onListenerDisconnected()
        // The connect time stays set after the disconnect that follows it.
        assertTrue(app.graph.settings.status.value.listenerConnectedAt > 0)

        assertEquals("Not announced: other account", read())
        // The time of the last bank notification is stored even when it is not announced.
        assertTrue(app.graph.settings.status.value.lastBankNotificationAt > 0)
        // The account now matches, but the minimum of 20000 minor units (MVR 200.00) is above MVR
        // 150.00.
        app.graph.settings.update { it.copy(announceAccounts = listOf("7730 0000 2345"), minAmountMinor = 20_000) }
        assertEquals("Not announced: under minimum", read())
        app.graph.settings.update { it.copy(minAmountMinor = 0, enabledBanks = setOf("mib")) }
        assertEquals("Ignored: bank turned off", read())
        // None of the three ignored or unannounced notifications stored a payment.
        assertEquals(0, payments())

        // Quiet hours run from 60 minutes before to 60 minutes after the current minute of the
        // day, wrapping at 1440: at 10:30 (630) that is 570 to 690; at 00:10 (10) it is 1390 to
        // 70.
        val minute = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        app.graph.settings.update {
            it.copy(enabledBanks = setOf("bml"), quietHoursEnabled = true, quietStart = (minute + 1380) % 1440, quietEnd = (minute + 60) % 1440)
        }
        assertEquals("Payment MVR 150.00 (recorded, not spoken: quiet hours)", read())
        assertEquals(1, payments())
        assertEquals(emptyList<String>(), spoken())

        // The first notification trusted the app's certificate; the same app signed otherwise is refused.
        assertTrue(BML in app.graph.settings.current().trustedBankCerts)
        // The same package reinstalled with a different certificate than the default 30820102.
        installBankApp(BML, cert = "30820103")
        assertEquals("Ignored: bank app certificate not trusted", read())
        assertEquals(1, payments())
    }

    @Test fun announcePageChoicesChangeTheReader() {
        ownerPhone(pin = "1234")
        installBankApp(BML)
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            compose.enterPin("1234")
            compose.onNodeWithText("What to announce").performScrollTo().performClick()

            // Account numbers are stored as digits only; the second one shares the first and last
            // four digits with the first, which is when the warning is expected.
            addAccount("7730-1234-5678", 1)
            addAccount("7730 9999 5678", 2)
            assertEquals(listOf("773012345678", "773099995678"), app.graph.settings.current().announceAccounts)
            compose.onNodeWithText("look the same", substring = true).assertExists()
            // The second × removes the second account, and with it the warning.
            compose.onAllNodesWithText("×")[1].performClick()
            compose.waitUntil { app.graph.settings.current().announceAccounts == listOf("773012345678") }
            compose.onNodeWithText("look the same", substring = true).assertDoesNotExist()

            // 12.5 MVR is stored as 1250 minor units.
            compose.onNodeWithText("Only announce from (MVR)").performScrollTo().performTextReplacement("12.5")
            compose.waitUntil { app.graph.settings.current().minAmountMinor == 1250L }

            compose.onNodeWithText("SMS sender names", substring = true).assertDoesNotExist()
            compose.onNodeWithText("MIB (SMS)").performScrollTo().performClick()
            compose.onNodeWithText("SMS sender names", substring = true).performScrollTo().assertExists()
            compose.onNodeWithText("BML").performScrollTo().performClick()
            compose.onNodeWithText("Keep a copy", substring = true).performScrollTo().performClick()
            // After these clicks BML is off, MIB by SMS is on and samples are kept, so the BML
            // credit below is ignored.
            compose.waitUntil { app.graph.settings.current().let { it.recordSamples && it.enabledBanks == setOf("mib", "mib-sms") } }
            assertEquals("Ignored: bank turned off", read())
        }
    }

    private fun addAccount(number: String, count: Int) {
        compose.onNodeWithText("Add account").performClick()
        // A six-digit number must leave Add disabled before the full number is entered.
        compose.onNodeWithText("Full account number").performTextReplacement("123 456")
        compose.onNodeWithText("Add").assertIsNotEnabled()
        compose.onNodeWithText("Full account number").performTextReplacement(number)
        compose.onNodeWithText("Add").assertIsEnabled().performClick()
        // Waits for the account list to reach the expected size, since the click alone does not
        // store it at once.
        compose.waitUntil { app.graph.settings.current().announceAccounts.size == count }
    }

    /** Posts the BML credit and returns the outcome its sample records. */
    private fun read(): String {
        // Counting samples first lets the wait below end only when this notification's sample is
        // stored; the newest is first in the list.
        val before = samples().size
        postNotification(BML, "BML", BML_CREDIT)
        compose.waitUntil(20_000) { samples().size > before }
        return samples().first().outcome
    }

    /**
     * Takes the current list of all stored payments, from time 0 to the largest Long.
     */
    private fun payments() = runBlocking { app.graph.payments.between(0, Long.MAX_VALUE).first() }.size
}
