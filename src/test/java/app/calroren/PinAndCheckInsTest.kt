/*
 * Drives the app under Robolectric and the Compose test rule to check two flows: the PIN that
 * guards Settings and the check-in setup. Each test first stores an owner phone's settings with
 * ownerPhone, then launches MainActivity and clicks through screens by their visible texts. It
 * asserts on both the screen and the app graph's state: the lock, the settings, the pairings and
 * the relay. The PIN test ends after the scenario closes, building a new AppLock over the same
 * settings. The check-in test starts RelayStub before launch and starts KeepAliveService directly,
 * destroying it in a finally block.
 */
package app.calroren

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.calroren.link.Pairing
import app.calroren.link.PairingCrypto
import app.calroren.link.PairingSide
import app.calroren.service.KeepAliveService
import app.calroren.ui.AppLock
import java.security.SecureRandom
import java.util.Base64
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 7 (PIN) and 11 (check-ins). */
@RunWith(RobolectricTestRunner::class)
class PinAndCheckInsTest {
    /**
     * createEmptyComposeRule attaches to no activity of its own, so each test's launch() supplies
     * the activity that the rule then finds.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The steps depend on each other. A wrong PIN and then the right one open Settings, the PIN is
     * changed to 5678 and the app is locked. The old PIN 1234 then counts as wrong. After one
     * wrong try the screen says 4 tries are left, so five wrong tries reach the pause.
     */
    @Test fun pinUnlocksChangesLocksAndPausesAfterFiveWrongTries() {
        ownerPhone(pin = "1234")
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Enter your PIN to open Settings.").assertExists()
            compose.enterPin("1111")
            compose.onNodeWithText("Wrong PIN. 4 tries before a pause.").assertExists()
            compose.enterPin("1234")
            compose.onNodeWithText("Owner settings").assertExists()

            compose.onNodeWithText("Set PIN").performClick()
            // Entered twice: once as the new PIN and once more as its repeat.
            compose.enterPin("5678")
            compose.enterPin("5678")
            compose.mainClock.advanceTimeBy(10_000) // the snackbar over the button goes
            compose.onNodeWithText("Lock Payan now").performScrollTo().performClick()
            // The test reads the lock state flow directly rather than from the screen.
            assertTrue(app.graph.lock.locked.value)

            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Forgot PIN?").performScrollTo().performClick()
            compose.onNodeWithText("There is no way to recover a forgotten PIN.").assertExists()
            compose.onNodeWithText("OK").performClick()
            // The old PIN no longer unlocks; the fifth wrong one starts a pause.
            repeat(4) { compose.enterPin("1234") }
            compose.onNodeWithText("Wrong PIN. 1 try before a pause.").assertExists()
            // This fifth wrong entry of the old PIN reaches the limit, so the pause message shows
            // instead of Owner settings.
            compose.enterPin("1234")
            compose.onNodeWithText("Try again in 1 minute").assertExists()
            compose.onNodeWithText("Owner settings").assertDoesNotExist()
        }
        // The pause is stored: a restarted app still refuses the right PIN.
        assertTrue(AppLock(app.graph.settings, app).unlock("5678") is AppLock.Result.LockedOut)
    }

    /**
     * Connect leaves a non-blank relay token in settings. The choice of 15 is checked by polling
     * settings for up to 20 s rather than at once. Once Home is shown again, the banner asking to
     * connect is expected to be gone.
     */
    @Test fun connectIntervalAndKeepAliveCheckIn() {
        RelayStub.ensureRunning()
        ownerPhone()
        launch().use {
            val banner = "so your counters get payments"
            compose.onNodeWithText(banner, substring = true).assertExists()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Check-ins").performScrollTo().performClick()
            compose.onNodeWithText("Connect").performClick()
            compose.waitForText("Connected to your shop")
            assertTrue(app.graph.settings.current().relayToken.isNotBlank())
            compose.onNodeWithText("15").performClick()
            compose.waitUntil(20_000) { app.graph.settings.current().checkInMinutes == 15 }
            compose.onNodeWithText("Home").performClick()
            compose.onNodeWithText(banner, substring = true).assertDoesNotExist()

            // A random 32-byte key and a topic made unique by System.nanoTime form an owner-side
            // pairing, so the poll below picks out this run's messages.
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val topic = "t${System.nanoTime()}"
            app.graph.pairings.add(
                Pairing("c1", PairingSide.OWNER, "Till", "https://push-server.example", null, topic, Base64.getEncoder().encodeToString(key), 0),
            )
            // The test waits up to 20 s for any relay message on the topic that decrypts with the
            // key to JSON whose type is checkin.
            val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
            try {
                compose.waitUntil(20_000) {
                    app.graph.relay.poll("https://push-server.example", topic, null, null)
                        .any { PairingCrypto.decrypt(key, it.message).contains("\"type\":\"checkin\"") }
                }
            } finally {
                // Destroying the service in finally also runs when waitUntil times out and throws.
                service.destroy()
            }
        }
    }

}
