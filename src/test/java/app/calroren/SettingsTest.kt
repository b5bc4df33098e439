/*
 * Checks the PIN-guarded owner settings home and the voice page. The first test seeds a payment
 * and a pairing before launch. It opens each settings row and returns with the back dispatcher,
 * renames the device and runs setup again. After the scenario closes, it checks that setup is
 * cleared while the name, PIN, payment and pairing remain. The second test moves the Speed slider
 * by a semantics action and reads the speech output through spoken(). The tap helper scrolls when
 * it can and clicks either way.
 */
package app.calroren

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import app.calroren.data.PaymentEntity
import app.calroren.link.Pairing
import app.calroren.link.PairingSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: the owner settings home behind the PIN; job 9: the voice page. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun everyRowOpensItsPageAndSetupRunsAgainKeepingEverything() {
        ownerPhone(pin = "1234")
        // The timestamp 1000 is what lastPaymentAt must still return at the end, after setup has
        // run again.
        app.graph.payments.insert(PaymentEntity(timestamp = 1_000, amountMinor = 5_000, currency = "MVR", sender = null, account = null, bankId = "bml", viaSms = false))
        app.graph.pairings.add(Pairing("p1", PairingSide.OWNER, "Till", "https://push-server.example", topic = "t", key = "AAAA", createdAt = 1))
        launch().use { scenario ->
            tap("Settings")
            compose.enterPin("1234")
            compose.waitForText("Owner settings")
            // The stored default of 1 minute is used as 5.
            compose.onNodeWithText("Every 5 min").assertExists()
            // Each pair maps a row label to a text its page shows. After Back, Owner settings must
            // be visible again before the next row.
            mapOf(
                "Set PIN" to "Change PIN", "Voice" to "Chime before speaking", "What to announce" to "Accounts to announce",
                "Bank rules" to "Built-in rules", "Check-ins" to "Check in every (minutes)",
            ).forEach { (row, page) ->
                tap(row)
                compose.onNodeWithText(page).assertExists()
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.onNodeWithText("Owner settings").assertExists()
            }
            tap("Device name")
            // onNode needs exactly one match, so the name page must hold a single text field.
            compose.onNode(hasSetTextAction()).performTextInput("Front till")
            compose.onNodeWithText("Save").performClick()
            compose.waitForText("Front till")
            // Start setup asks for confirmation with Run setup, after which the wizard's Get
            // started shows.
            tap("Start setup")
            compose.onNodeWithText("Run setup").performClick()
            compose.waitForText("Get started")
        }
        // Read after the scenario closes: setupDone is false again, but the name, PIN hash,
        // payment and pairing remain.
        val s = app.graph.settings.current()
        assertFalse(s.setupDone)
        assertEquals("Front till", s.deviceName)
        assertTrue(s.pinHash.isNotEmpty())
        assertEquals(1_000L, app.graph.payments.lastPaymentAt())
        assertEquals(listOf("p1"), app.graph.pairings.pairings.value.map { it.id })
    }

    @Test fun voicePageStoresChoicesAndSpeaksTheTest() {
        ownerPhone()
        launch().use {
            tap("Settings")
            tap("Voice")
            compose.onNodeWithText("English").assertExists()
            compose.onNodeWithText("Dhivehi").assertDoesNotExist()
            // The second slider is Speed.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
            // Tapping the chime row turns it off, as the later assertFalse shows. Waiting for 1.2×
            // confirms the rate has reached the screen before settings are read.
            tap("Chime before speaking")
            compose.waitForText("1.2×")
            val s = app.graph.settings.current()
            assertEquals(1.2f, s.speechRate, 0.01f)
            assertFalse(s.chime)
            tap("Play a test announcement")
            // spoken() first reports the voice as ready, and the test announcement is then
            // expected as exactly one phrase.
            assertEquals(listOf("Received 150 rufiyaa 50 laari"), spoken())
        }
    }

    /** Clicks the node showing [text], scrolling to it when its page scrolls. */
    private fun tap(text: String) {
        val node = compose.onNodeWithText(text)
        // performScrollTo throws on a page that cannot scroll. runCatching discards that, and the
        // click still runs.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
}
