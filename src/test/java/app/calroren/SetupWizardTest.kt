/*
 * Walks the setup wizard as the owner over seven steps and as a counter over five, checking the
 * "Step n of m" label after each move. The owner test also uses Back, the system back dispatcher
 * and activity recreation, and leaves the bank step with exactly one bank on. The counter test
 * starts RelayStub and plays the owner side of pairing itself with OwnerPairing over a separate
 * PairingStore file. It reads the pairing QR from a screenshot and then types the code that side
 * produced. NATIVE graphics mode makes drawToBitmap render real pixels for that read.
 */
package app.calroren

import android.graphics.Bitmap
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import app.calroren.data.Role
import app.calroren.link.OwnerPairing
import app.calroren.link.PairingSide
import app.calroren.link.PairingState
import app.calroren.link.PairingStore
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 2 and 3: the setup wizard for the owner role and for the counter role. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SetupWizardTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun ownerWalksEveryStepBackAndForthThenFinishes() {
        launch().use { scenario ->
            tap("Get started")
            tap("Skip for now")
            at(2, 7)
            tap("Skip")
            at(3, 7)
            tap("Next")
            // Banks: Next needs at least one bank.
            repeat(compose.onAllNodes(isOn()).fetchSemanticsNodes().size) { compose.onAllNodes(isOn())[0].performClick() }
            compose.onNodeWithText("Next").assertIsNotEnabled()
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onNodeWithText("Next").assertIsEnabled()
            // One enabled bank in settings matches the one toggle turned back on.
            assertEquals(1, app.graph.settings.current().enabledBanks.size)
            tap("Back")
            at(3, 7)
            tap("Next")
            tap("Next")
            at(5, 7)
            // System back moves from step 5 to step 4 the same way the Back button does.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            at(4, 7)
            tap("Next")
            // The wizard must still be on step 5 after the activity is recreated.
            scenario.recreate()
            at(5, 7)
            tap("Skip for now")
            at(6, 7)
            tap("Next")
            at(7, 7)
            // The PIN is asked for twice. After the repeat, Start listening leads to the owner
            // home, and setupDone is stored.
            compose.enterPin("1234")
            compose.waitForText("Repeat the PIN")
            compose.enterPin("1234")
            compose.waitForText("Start listening")
            tap("Start listening")
            compose.waitForText("TODAY")
            assertEquals(true, app.graph.settings.current().setupDone)
        }
    }

    // A dense screen draws the pairing QR sharp enough to read back from a screenshot.
    @Config(qualifiers = "xxhdpi")
    @Test fun counterPairsWithTheOwnerPhoneThenGoesOn() {
        // Pairing goes through the relay, so RelayStub runs first. The role is set before launch
        // so the wizard takes the five-step counter path.
        RelayStub.ensureRunning()
        app.graph.settings.update { it.copy(role = Role.COUNTER) }
        launch().use { scenario ->
            tap("Get started")
            at(2, 5)
            tap("Next")
            // The QR node may appear only after a delay, so the test waits for it before reading
            // the screen.
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Pairing code").fetchSemanticsNodes().isNotEmpty() }
            // This test plays the owner phone that scanned the QR.
            val owner = OwnerPairing(
                readPairingQr(scenario), "Owner phone", null, "https://push-server.example",
                PairingStore(File(app.filesDir, "owner-side.json")), app.graph.scope, {},
            ).also { it.start() }
            // Done carries the code that the counter must type; it is entered with Pair as the
            // submit key.
            compose.waitUntil(20_000) { owner.state.value is PairingState.Done }
            compose.waitForText("Type the code shown on Owner phone")
            compose.enterPin((owner.state.value as PairingState.Done).code!!, "Pair")
            compose.waitForText("Paired")
            // The counter is expected to store a COUNTER-side pairing named after the device name
            // given to OwnerPairing.
            assertTrue(app.graph.pairings.pairings.value.any { it.side == PairingSide.COUNTER && it.peerName == "Owner phone" })
            tap("Next")
            at(4, 5)
            compose.onNodeWithText("Chime before speaking").assertExists()
            tap("Next")
            at(5, 5)
            compose.onNodeWithText("Choose a PIN").assertExists()
        }
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun at(step: Int, of: Int) = compose.onNodeWithText("Step $step of $of").assertExists()

    /** Reads the QR on screen, cropped to its node, in three ways; takes a fresh screenshot when all fail. */
    private fun readPairingQr(scenario: ActivityScenario<MainActivity>): String {
        // Holds the last decode error so the final AssertionError carries it as its cause.
        var failure: Exception? = null
        // Up to five screenshots with three decoders each, for at most fifteen attempts.
        repeat(5) {
            val qr = compose.onNodeWithContentDescription("Pairing code").performScrollTo()
            compose.waitForIdle()
            // boundsInWindow is in window pixels, the same space as the bitmap of the decor view.
            val r = qr.fetchSemanticsNode().boundsInWindow
            var screen: Bitmap? = null
            scenario.onActivity { screen = it.window.decorView.drawToBitmap() }
            val b = screen!!
            // Clamping keeps the crop inside the bitmap. With a 1080 px wide screenshot, a node at
            // left 1000 and 200 wide gives left 1000 and w 80, so getPixels stays in range.
            val left = r.left.toInt().coerceIn(0, b.width - 1)
            val top = r.top.toInt().coerceIn(0, b.height - 1)
            val w = r.width.toInt().coerceIn(1, b.width - left)
            val h = r.height.toInt().coerceIn(1, b.height - top)
            // With a stride of w, getPixels packs the crop row by row, the layout
            // RGBLuminanceSource expects.
            val pixels = IntArray(w * h).also { b.getPixels(it, 0, w, left, top, w, h) }
            val source = RGBLuminanceSource(w, h, pixels)
            val harder = mapOf(DecodeHintType.TRY_HARDER to true)
            // The crop holds the QR alone, so it is also read as a pure barcode, which samples a scaled QR best.
            val tries = listOf(HybridBinarizer(source) to harder, GlobalHistogramBinarizer(source) to harder,
                GlobalHistogramBinarizer(source) to mapOf(DecodeHintType.PURE_BARCODE to true))
            for ((binarizer, hints) in tries) {
                try {
                    // The first decoder that succeeds returns its text from the whole function,
                    // ending both loops.
                    return QRCodeReader().decode(BinaryBitmap(binarizer), hints).text
                } catch (e: ReaderException) {
                    failure = e
                }
            }
        }
        // Reached only when every attempt threw a ReaderException; other exceptions propagate at
        // once.
        throw AssertionError("The pairing QR could not be read", failure)
    }
}
