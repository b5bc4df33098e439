package app.calroren

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.calroren.link.CounterPairing
import app.calroren.link.Pairing
import app.calroren.link.PairingCrypto
import app.calroren.link.PairingSide
import app.calroren.link.PairingState
import app.calroren.link.PairingStore
import app.calroren.service.KeepAliveService
import app.calroren.ui.timeText
import com.google.zxing.client.android.Intents
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: pair a counter (both sides end paired), its sync status, resend, rename and unpair. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun pairResendRenameUnpair() {
        RelayStub.ensureRunning()
        ownerPhone { it.copy(ownerQrPayload = payQr("MALBMVMV", "7701000000001", "REEF CAFE")) }
        val counterStore = PairingStore(File(app.filesDir, "counter-side.json"))
        val counter = CounterPairing("https://push-server.example", "", "Till 1", counterStore, app.graph.scope).also { it.start() }
        // The keep-alive service is running, as the app starts it once setup is done.
        val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        launch().use { scenario ->
            compose.onNodeWithText("Devices").performClick()
            compose.onNodeWithText("No counter devices yet").assertExists()
            compose.waitUntil(20_000) { counter.state.value is PairingState.ShowCode }
            val qr = (counter.state.value as PairingState.ShowCode).qr
            compose.onNodeWithText("Pair a counter device").performClick()
            compose.onNodeWithText("Scan anyway").performClick()
            shadowOf(app).clearStartedServices()
            scenario.onActivity {
                val shadow = shadowOf(it)
                val scan = shadow.nextStartedActivityForResult.intent
                shadow.receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
            }
            val sixDigits = SemanticsMatcher("six digits") { n ->
                n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.matches(Regex("\\d{6}")) }
            }
            compose.waitUntil(20_000) { compose.onAllNodes(sixDigits).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasText("Paired") and hasAnyAncestor(isDialog())).assertCountEquals(2)
            val code = compose.onNode(sixDigits).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            compose.waitUntil(20_000) { counter.state.value is PairingState.EnterCode }
            counter.submitCode(code)
            assertEquals(PairingState.Done(), counter.state.value)
            val owner = app.graph.pairings.pairings.value.single()
            val counterSide = counterStore.pairings.value.single()
            assertEquals(PairingSide.OWNER, owner.side)
            assertEquals(PairingSide.COUNTER, counterSide.side)
            assertEquals(owner.topic, counterSide.topic)
            assertEquals(owner.key, counterSide.key)

            // Pairing starts the service again, and the new counter gets the QR, the display and the logo without Resend.
            assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            service.startCommand(0, 2)
            compose.waitUntil(20_000) { listOf("qr", "display", "logo").all { it in sentTypes(owner) } }
            compose.onNode(hasContentDescription("Back") and hasAnyAncestor(isDialog())).performClick()
            compose.onNodeWithText("Till 1").assertExists()
            compose.waitForText("Sent ${timeText(app.graph.pairings.pairings.value.single().lastDeliveredAt)}")

            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Resend").performClick()
            compose.waitForText("Sent again to Till 1")

            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Rename").performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).assert(hasText("Till 1")).performTextReplacement("Front till")
            compose.onNodeWithText("Save").performClick()
            compose.waitForText("Front till")
            assertEquals("Front till", app.graph.pairings.pairings.value.single().peerName)

            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Unpair").performClick()
            compose.onNodeWithText("Unpair Front till?").assertExists()
            compose.onNode(hasText("Unpair") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(20_000) { app.graph.pairings.pairings.value.isEmpty() }
            assertTrue("unpair" in sentTypes(owner))
        }
        service.destroy()
    }

    /** The types of the messages on the pair's topic. */
    private fun sentTypes(p: Pairing) = app.graph.relay.poll(p.server, p.topic, null, null)
        .map { Json.parseToJsonElement(PairingCrypto.decrypt(p.keyBytes, it.message)).jsonObject["type"]!!.jsonPrimitive.content }
}
