/*
 * Pins down the core's behaviour through fixed input and output cases: account-number normalising,
 * shortening and masked matching, notification parsing, payment-QR reading, PIN hashing,
 * quiet-hour windows, check-in intervals, subscription state, and money and bank-label formatting.
 * The parser tests read src/main/assets/rules.json through a relative path, so they need the
 * project folder as working directory and break if that asset changes its patterns or bank ids.
 * The test about amounts and bad rules builds its own small Rules object instead, so it does not
 * depend on the asset.
 */
package app.calroren.core

import app.calroren.core.link.CheckIn
import app.calroren.core.link.RelayAccount
import app.calroren.core.link.Subscription
import app.calroren.core.link.SubscriptionLevel
import app.calroren.payQr
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CoreRulesTest {
    // --- Account filter ---

    @Test
    fun accountFilterNormalizesValidatesAndShortens() {
        // Spaces and hyphens are dropped, so ' 7730-1234 5623 45 ' becomes the 14 digits
        // 77301234562345.
        assertEquals("77301234562345", AccountFilter.normalize(" 7730-1234 5623 45 "))
        // Together these cases fix the edges of validity: 6 digits with a space are rejected, 7
        // digits with a hyphen are accepted, and 21 digits are rejected.
        assertFalse(AccountFilter.isValid("123 456"))
        assertTrue(AccountFilter.isValid("1234-567"))
        assertFalse(AccountFilter.isValid("1".repeat(21)))
        // Fourteen digits shorten to first four and last four joined by an ellipsis; the
        // eight-digit '1234-5678' comes back as bare digits, since shortening would not make it
        // shorter.
        assertEquals("7730…2345", AccountFilter.short("7730 1234 5623 45"))
        assertEquals("12345678", AccountFilter.short("1234-5678"))
    }

    @Test
    fun lookAlikeAccountsArePairedOnce() {
        // The two paired numbers share the first four (7730) and last four (2345) digits, which is
        // all short() shows; the repeated number adds no second pair, and '7731000002345' shares
        // only the ending, so it stays unpaired.
        val pairs = AccountFilter.indistinguishable(listOf("7730111112345", "7730 22222 2345", "7730111112345", "7731000002345"))
        assertEquals(listOf("7730111112345" to "7730222222345"), pairs)
    }

    @Test
    fun maskedAccountMatchesOnVisibleDigits() {
        // A star hides a digit, and the visible leading and trailing digits must agree with the
        // normalised full number; a mask may show only the tail, as '****2345' does.
        assertTrue(AccountFilter.matches("7730*****2345", "7730123452345"))
        assertTrue(AccountFilter.matches("****2345", "7730 1234 5234 5"))
        assertTrue(AccountFilter.matches("7730123452345", "7730-12345-2345"))
        assertFalse(AccountFilter.matches("7730*****2346", "7730123452345"))
        assertFalse(AccountFilter.matches("7731*****2345", "7730123452345"))
        // A mask made only of stars is refused instead of matching every account.
        assertFalse(AccountFilter.matches("******", "7730123452345"))
    }

    // --- Bundled rules through the parser ---

    private val parser by lazy { NotificationParser(RulesFormat.parse(File("src/main/assets/rules.json").readText())) }

    @Test
    fun bmlCreditIsAPayment() {
        // MVR 150.00 is read into minor units, 150 × 100 = 15000, while sender and masked account
        // are cut from the text as written; viaSms stays false because the bank's own app posted
        // it.
        val r = parser.explain("mv.bml.app", "", "You have received MVR 150.00 from AHMED ALI to account 7730*****2345.", 42L)
        val e = (r as ParseResult.Payment).event
        assertEquals(15000L, e.amountMinor)
        assertEquals("AHMED ALI", e.sender)
        assertEquals("7730*****2345", e.account)
        assertEquals("bml", e.bankId)
        assertFalse(e.viaSms)
    }

    @Test
    fun mibCreditWithGroupedAmountAndDebitIgnored() {
        // The thousands comma is dropped: 1,250.50 gives 125050 minor units.
        val r = parser.explain("mv.mib.app", "", "Credit of MVR 1,250.50 to A/C 9010****5000 from FATHIMA HASSAN", 1L)
        val e = (r as ParseResult.Payment).event
        assertEquals(125050L, e.amountMinor)
        assertEquals("FATHIMA HASSAN", e.sender)
        assertEquals("9010****5000", e.account)
        val debit = parser.explain("mv.mib.app", "", "Debit of MVR 20.00 from A/C 9010****5000 to SHOP", 1L)
        // The debit is compared by equality, so the reason text 'not a credit' is part of what the
        // parser must return.
        assertEquals(ParseResult.Ignored("not a credit"), debit)
    }

    @Test
    fun twoDifferentAmountsAreAmbiguous() {
        // The balance adds a second, different MVR amount, and the parser refuses to choose
        // between 150.00 and 2,000.00.
        val r = parser.explain("mv.bml.app", "", "You have received MVR 150.00 from A to account 7730*****2345. Balance MVR 2,000.00", 1L)
        assertEquals(ParseResult.AmbiguousAmount, r)
    }

    @Test
    fun smsFromSmsAppStandsInForBank() {
        val text = "Your A/C 9010****5000 is credited with MVR 75.00. Ref 12345"
        // From the messaging app, the sender name 'MIB' selects the bank's SMS rule, giving bank
        // id 'mib-sms' and viaSms true.
        val e = (parser.explain("com.google.android.apps.messaging", "MIB", text, 1L) as ParseResult.Payment).event
        assertEquals("mib-sms", e.bankId)
        assertEquals(7500L, e.amountMinor)
        assertTrue(e.viaSms)
        // The same text is ignored when the sender is another name, or when it comes from an app
        // that is neither a bank's nor the messaging app.
        assertTrue(parser.explain("com.google.android.apps.messaging", "FRIEND", text, 1L) is ParseResult.Ignored)
        assertTrue(parser.explain("some.other.app", "MIB", text, 1L) is ParseResult.Ignored)
    }

    @Test
    fun amountWithoutDecimalsAndBadRules() {
        // A one-bank rule set: package 'p', credit keyword 'paid', and an amount pattern whose
        // first group captures the number.
        val rules = Rules(banks = listOf(BankRule("x", "X", packages = listOf("p"), credit = listOf("paid"), amount = "MVR ([0-9,.]+)")))
        val e = (NotificationParser(rules).explain("p", "", "paid MVR 150", 0L) as ParseResult.Payment).event
        // An amount without a decimal part counts as whole units: 150 gives 15000 minor units.
        assertEquals(15000L, e.amountMinor)
        // A credit keyword without any amount gives CreditWithoutAmount instead of a payment of
        // zero.
        assertEquals(ParseResult.CreditWithoutAmount, NotificationParser(rules).explain("p", "", "paid", 0L))
        // An empty bank list, a credit pattern '(' that cannot compile as a regex, and text that
        // is not JSON must each raise IllegalArgumentException with a message; any other exception
        // fails the test, and a parse that succeeds reaches fail().
        for (bad in listOf("""{"banks":[]}""", """{"banks":[{"id":"a","name":"A","credit":["("]}]}""", "nope")) {
            try {
                RulesFormat.parse(bad); fail(bad)
            } catch (e: IllegalArgumentException) {
                assertNotNull(e.message)
            }
        }
    }

    // --- Payment QR ---

    @Test
    fun validQrIsReadAndDamagedQrRefused() {
        val q = PayMvQrParser.parse(payQr("MALBMVMV", "7730000012345", "ALI STORE"))
        assertEquals("ALI STORE", q.accountName)
        assertEquals("7730000012345", q.accountNumber)
        assertEquals("BML", q.bankLabel)
        // Changing the name after the payload was built leaves its checksum stale, and the parser
        // must reject it with a message naming the checksum.
        val damaged = payQr("MALBMVMV", "7730000012345", "ALI STORE").replace("ALI", "ALO")
        val e = runCatching { PayMvQrParser.parse(damaged) }.exceptionOrNull()
        assertTrue(e is IllegalArgumentException && e.message!!.contains("checksum"))
        // Text that is not a payment QR at all is also an IllegalArgumentException.
        assertTrue(runCatching { PayMvQrParser.parse("hello") }.exceptionOrNull() is IllegalArgumentException)
    }

    // --- PIN, quiet hours, check-ins, subscription ---

    @Test
    fun pinRulesAndHashes() {
        // Only digits are accepted: 4 pass, while 3 are too few and 13 too many.
        assertTrue(PinHasher.isValidPin("1234"))
        assertFalse(PinHasher.isValidPin("123"))
        assertFalse(PinHasher.isValidPin("12a4"))
        assertFalse(PinHasher.isValidPin("1".repeat(13)))
        // The hash does not contain the PIN, and two hashes of the same PIN differ, so hashing is
        // not deterministic; verify must still accept the right PIN and return false, without
        // throwing, on a malformed stored hash.
        val h1 = PinHasher.hash("2468")
        assertFalse(h1.contains("2468"))
        assertTrue(PinHasher.verify("2468", h1))
        assertFalse(PinHasher.verify("2469", h1))
        assertNotEquals(h1, PinHasher.hash("2468"))
        assertFalse(PinHasher.verify("2468", "garbage"))
    }

    @Test
    fun quietHoursOverMidnight() {
        // Values are minutes since midnight, 22:00 to 07:00: the start is inside, the end is not,
        // and the window wraps past midnight, so 03:00 is inside while 12:00 is outside.
        val w = TimeWindow(22 * 60, 7 * 60)
        assertTrue(w.contains(22 * 60))
        assertTrue(w.contains(3 * 60))
        assertFalse(w.contains(7 * 60))
        assertFalse(w.contains(12 * 60))
        // Equal start and end make an empty window, not a full day.
        assertFalse(TimeWindow(600, 600).contains(600))
    }

    @Test
    fun checkInBoundsAndText() {
        // Intervals are clamped to 5..60 minutes: 1 minute becomes 5, 24 hours becomes 60, and 15
        // stays.
        assertEquals(5 * 60_000L, CheckIn.clamp(60_000L))
        assertEquals(60 * 60_000L, CheckIn.clamp(24 * 3_600_000L))
        assertEquals(15 * 60_000L, CheckIn.clamp(15 * 60_000L))
        assertEquals("1 hour 30 minutes", CheckIn.describeDuration(90 * 60_000L))
        // A 15-minute interval gives 24 × 60 / 15 = 96 messages a day.
        assertEquals(96L, CheckIn.messagesPerDay(15 * 60_000L))
    }

    @Test
    fun subscriptionLevelsAndMessages() {
        assertEquals(SubscriptionLevel.None, Subscription.levelOf(null))
        assertNull(Subscription.message(Subscription.levelOf(null), ""))
        // A new account with no payment is Stopped(UNPAID), and its message includes the contact
        // passed in.
        val unpaid = Subscription.levelOf(RelayAccount(contact = "shop@example.com"))
        assertEquals(SubscriptionLevel.Stopped(SubscriptionLevel.Why.UNPAID), unpaid)
        assertTrue(Subscription.message(unpaid, "shop@example.com")!!.text.contains("shop@example.com"))
        // Paid but expired one millisecond ago is Stopped(EXPIRED); paid with a minute left
        // produces no message.
        val lapsed = RelayAccount(paid = true, expiresAt = System.currentTimeMillis() - 1)
        assertEquals(SubscriptionLevel.Stopped(SubscriptionLevel.Why.EXPIRED), Subscription.levelOf(lapsed))
        val active = Subscription.levelOf(RelayAccount(paid = true, expiresAt = System.currentTimeMillis() + 60_000))
        assertNull(Subscription.message(active, "x"))
    }

    @Test
    fun moneyAndBankLabels() {
        // Minor units go in, and the currency defaults to MVR: 125050 gives 'MVR 1,250.50', and 5
        // with USD gives 'USD 0.05'.
        assertEquals("MVR 1,250.50", Money.format(125050))
        assertEquals("USD 0.05", Money.format(5, "USD"))
        // Runs of spaces collapse, edges are trimmed and '#' is dropped; 'Maldives Islamic Bank'
        // is cut to its first 12 characters, mid-word.
        assertEquals("Bank & Co.", BankLabels.clean("  Bank  &  Co.#"))
        assertEquals("Maldives Isl", BankLabels.clean("Maldives Islamic Bank"))
    }
}
