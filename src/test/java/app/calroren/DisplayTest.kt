package app.calroren

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.calroren.link.Pairing
import app.calroren.link.PairingCrypto
import app.calroren.link.PairingSide
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.Intents
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 14: the counter display's QRs, logo and messages, each change sent to the paired counter. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
class DisplayTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = "https://push-server.example"
    private val topic = "t" + UUID.randomUUID().toString().replace("-", "")
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val bml = payQr("MALBMVMV", "7730000012345", "ALI STORE")
    private val mib = payQr("MADBMVMV", "90101234567000", "ALI STORE MIB")

    @Test fun qrFromImageWithItsRefusals() = onDisplay { scenario ->
        compose.onNodeWithText("Upload QR image").performClick()
        answer(scenario, Intent().setData(image(bml)))
        waitSent("\"type\":\"qr\"", bml)
        assertEquals(bml, app.graph.settings.current().ownerQrPayload)

        compose.onNodeWithText("Add a second QR (another bank)").performClick()
        compose.onNodeWithText("Upload QR image").performClick()
        answer(scenario, Intent().setData(image(bml)))
        compose.waitForText("This account's QR is already on the counter display.")

        compose.onNodeWithText("Replace").performClick()
        compose.onNodeWithText("Upload QR image").performClick()
        answer(scenario, Intent().setData(image(null)))
        compose.waitForText("No QR code found", substring = true)
        assertEquals(bml, app.graph.settings.current().ownerQrPayload)
        assertEquals("", app.graph.settings.current().ownerQr2Payload)
    }

    @Test fun scanSecondEditSwapRemove() = onDisplay { scenario ->
        compose.onNodeWithText("Scan with camera").performClick()
        answer(scenario, Intent().putExtra(Intents.Scan.RESULT, bml))
        waitSent("\"type\":\"qr\"", bml)
        compose.onNodeWithText("Add a second QR (another bank)").performClick()
        compose.onNodeWithText("Scan with camera").performClick()
        answer(scenario, Intent().putExtra(Intents.Scan.RESULT, mib), recreate = true)
        waitSent("\"qr2\":\"$mib\"")
        compose.onNodeWithText("Shown second").assertExists()

        compose.onAllNodesWithText("Edit")[0].performClick()
        compose.onNodeWithText("Account name").performTextReplacement("Ali Shop")
        compose.onNodeWithText("Account number").performTextReplacement("7730 0000 12345")
        compose.onNodeWithText("Bank (shown when there are two QRs)").performTextReplacement("Bank of M")
        compose.onNodeWithText("Save").performClick()
        waitSent("\"name\":\"Ali Shop\"", "\"number\":\"7730 0000 12345\"", "\"bank\":\"Bank of M\"")

        compose.onNodeWithText("Move down").performClick()
        waitSent("\"qr\":\"$mib\"", "\"qr2\":\"$bml\"", "\"name2\":\"Ali Shop\"")
        assertEquals(mib, app.graph.settings.current().ownerQrPayload)

        compose.onAllNodesWithText("Remove")[1].performClick()
        compose.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        waitSent("\"qr\":\"$mib\"", "\"qr2\":\"\"")
        compose.onNodeWithText("Add a second QR (another bank)").assertExists()
    }

    @Test fun logoMessagesAndDiscard() = onDisplay { scenario ->
        compose.onNodeWithText("Upload").performClick()
        answer(scenario, Intent().setData(image(null, 64)))
        waitSent("\"type\":\"logo\"", "\"data\":")
        compose.onNodeWithContentDescription("Logo").assertExists()
        compose.onNodeWithText("Remove").performClick()
        compose.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        waitSent("\"type\":\"logo\"", "\"removed\":true")
        compose.waitForText("No logo")

        compose.onNodeWithText("Welcome line").performTextReplacement("Welcome in")
        compose.onNodeWithText("Thank-you line").performTextReplacement("Thanks!")
        compose.onNodeWithText("Show account holder names").performClick()
        compose.mainClock.advanceTimeBy(10_000) // the snackbars over the button go
        compose.onNodeWithText("Save and send").performClick()
        waitSent("\"welcome\":\"Welcome in\"", "\"greeting\":\"Thanks!\"", "\"showNames\":true")
        compose.waitForText("Sent to counters at ", substring = true)

        compose.onNodeWithText("Welcome line").performTextReplacement("Not sent")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Discard changes?").assertExists()
        compose.onNodeWithText("Discard").performClick()
        compose.waitForText("TODAY")
        assertEquals("Welcome in", app.graph.settings.current().welcomeText)
    }

    /** Opens the Display tab with one paired counter listening on [topic]. */
    private fun onDisplay(body: (ActivityScenario<MainActivity>) -> Unit) {
        RelayStub.ensureRunning()
        ownerPhone()
        app.graph.pairings.add(
            Pairing("c1", PairingSide.OWNER, "Till", server, null, topic, Base64.getEncoder().encodeToString(key), 0),
        )
        launch().use {
            compose.onNodeWithText("Display").performClick()
            body(it)
        }
    }

    /** Answers the picker or scanner the screen just opened, to a recreated activity when [recreate]. */
    private fun answer(scenario: ActivityScenario<MainActivity>, data: Intent, recreate: Boolean = false) {
        var code = 0
        scenario.onActivity { code = shadowOf(it).nextStartedActivityForResult.requestCode }
        if (recreate) scenario.recreate()
        scenario.onActivity { it.activityResultRegistry.dispatchResult(code, Activity.RESULT_OK, data) }
    }

    /** Waits until one message the counter got holds every part. */
    private fun waitSent(vararg parts: String) = compose.waitUntil(20_000) {
        app.graph.relay.poll(server, topic, null, null)
            .map { PairingCrypto.decrypt(key, it.message) }
            .any { m -> parts.all { it in m } }
    }

    /** A content Uri whose stream is a PNG of a QR of [text], or a blank image when null. */
    private fun image(text: String?, size: Int = 300): Uri {
        val m = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        val px = IntArray(size * size) { if (m?.get(it % size, it / size) == true) Color.BLACK else Color.WHITE }
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://pictures/" + UUID.randomUUID())
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        return uri
    }
}
