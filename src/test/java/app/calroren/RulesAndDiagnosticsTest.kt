/*
 * Checks two owner pages: importing, downloading and resetting bank rules, and the diagnostics
 * screen. The rules test feeds the document picker through importFile. That helper registers
 * content with Robolectric's content resolver and answers the pending activity-result request. The
 * rules test also serves rules over HTTPS from httpsServer on a free local port. The diagnostics
 * test posts a bank notification to PaymentListener before launch. It then reads the copied report
 * from the clipboard, tries the parser on typed text, resets bank trust and clears recorded
 * samples.
 */
package app.calroren

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.calroren.service.PaymentListener
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 12 and 15: the bank rules page and the diagnostics screen. */
@RunWith(RobolectricTestRunner::class)
class RulesAndDiagnosticsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds rules JSON for one bank where only the name varies, so each success message and the
     * stored state name their source: File Bank for the import, Web Bank for the download.
     */
    private fun rules(name: String) = """{"banks":[{"id":"x","name":"$name","packages":["x.app"],"credit":["in"]}]}"""

    /**
     * The steps run in order. An empty bank list is refused, and a one-bank file is imported and
     * marks the rules custom. An http link then fails before the https link succeeds, and the
     * reset takes a second, confirming button.
     */
    @Test fun bankRulesImportDownloadAndReset() {
        ownerPhone()
        val server = httpsServer(rules("Web Bank"))
        launch().use { scenario ->
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Bank rules").performScrollTo().performClick()
            compose.onNodeWithText("Built-in rules").assertExists()
            // The built-in bank list as shown before any import.
            compose.onNodeWithText("Banks: BML, MIB, MIB (SMS)").assertExists()

            // An empty banks array is expected to give a Not imported message.
            importFile(scenario, "{\"banks\":[]}")
            compose.waitForText("Not imported: ", substring = true)
            importFile(scenario, rules("File Bank"))
            compose.waitForText("Imported rules for File Bank")
            compose.onNodeWithText("Your own rules").assertExists()
            assertTrue(app.graph.rules.state.value.isCustom)

            val field = compose.onNodeWithText("Rules link (https://…)")
            // The http link points at the same HTTPS server and is expected to end in Not
            // downloaded.
            field.performTextReplacement("http://localhost:${server.address.port}/rules.json")
            compose.onNodeWithText("Download").performClick()
            compose.waitForText("Not downloaded: ", substring = true)
            Thread.sleep(700) // the button ignores a second tap within 600 ms
            // Same host and port over https; the download is expected to succeed against the
            // certificate that httpsServer loaded, and the stored single bank is then checked by
            // name.
            field.performTextReplacement("https://localhost:${server.address.port}/rules.json")
            compose.onNodeWithText("Download").performClick()
            compose.waitForText("Downloaded rules for Web Bank")
            assertEquals("Web Bank", app.graph.rules.state.value.rules.banks.single().name)

            // The first button only asks. The rules stay custom until Use built-in rules is
            // pressed, as the isCustom checks on either side show.
            compose.onNodeWithText("Back to built-in rules").performScrollTo().performClick()
            assertTrue(app.graph.rules.state.value.isCustom)
            compose.onNodeWithText("Use built-in rules").performClick()
            compose.waitForText("Built-in rules")
            assertFalse(app.graph.rules.state.value.isCustom)
        }
        // Stopped with no delay only after the scenario has closed.
        server.stop(0)
    }

    /**
     * Before launch, sample recording is turned on and a bank package is installed with a
     * signature. The listener is connected and then disconnected once, and a bank notification is
     * posted.
     */
    @Test fun diagnosticsReportTesterTrustAndSamples() {
        ownerPhone { it.copy(recordSamples = true) }
        installBankApp("mv.bml.app")
        Robolectric.buildService(PaymentListener::class.java).create().get().apply { onListenerConnected(); onListenerDisconnected() }
        postNotification("mv.bml.app", "BML", "You have received MVR 150.00 from AHMED ALI to account 7730*****2345.")
        // The sample is recorded off the test thread, so samples() is polled for up to 20 s before
        // the UI opens.
        compose.waitUntil(20_000) { samples().isNotEmpty() }
        launch().use {
            compose.onNodeWithText("Diagnostics").performClick()
            compose.onNodeWithText("Last bank notification: ", substring = true).assertExists()
            compose.onNodeWithText("Notification reader connected: ", substring = true).assertExists()
            compose.onNodeWithText("Copy diagnostics").performClick()
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            // The clipboard text is expected to start with a line ending in " diagnostics" and to
            // include the last-notification line. Passing clip as the message prints it on
            // failure.
            assertTrue(clip, clip.lines().first().endsWith(" diagnostics") && "Last bank notification: " in clip)

            // The typed text is parsed as it changes: a received message shows a payment, and a
            // debit shows as ignored.
            val input = compose.onNodeWithText("Notification text").performScrollTo()
            input.performTextReplacement("You have received MVR 20.00 from ALI to account 1")
            compose.onNodeWithText("Payment: MVR 20.00", substring = true).assertExists()
            input.performTextReplacement("MVR 20.00 debited from your account")
            compose.onNodeWithText("Ignored: ", substring = true).assertExists()

            compose.onNodeWithText("Trusted since first seen").performScrollTo()
            // Resetting trust empties trustedBankCerts, and the bank is then shown as waiting for
            // its first notification.
            compose.onNodeWithText("Reset bank app trust").performScrollTo().performClick()
            compose.waitForText("Will be trusted when its first notification arrives")
            assertTrue(app.graph.settings.current().trustedBankCerts.isEmpty())

            compose.onNodeWithText("Payment MVR 150.00 (announced)").performScrollTo()
            compose.onNodeWithText("Clear").performScrollTo().performClick()
            // Cancel inside the dialog keeps the one sample. hasAnyAncestor(isDialog()) tells the
            // dialog's buttons apart from the page's own Clear button.
            compose.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
            assertEquals(1, samples().size)
            compose.onNodeWithText("Clear").performClick()
            // This time the dialog's Clear confirms. The deletion is awaited rather than asserted
            // at once.
            compose.onNode(hasText("Clear") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(20_000) { samples().isEmpty() }
        }
    }

    /** Answers the document picker with a file holding [text]. */
    private fun importFile(scenario: androidx.test.core.app.ActivityScenario<MainActivity>, text: String) {
        compose.onNodeWithText("Import from a file").performScrollTo().performClick()
        // The URI embeds text.length, so two imports of different lengths get different URIs, and
        // each is bound to its own bytes.
        val uri = Uri.parse("content://files/rules${text.length}.json")
        shadowOf(app.contentResolver).registerInputStream(uri, text.byteInputStream())
        scenario.onActivity {
            // The picker launch is taken from the activity's queue of started-for-result intents
            // and answered with RESULT_OK and the URI as data.
            val request = shadowOf(it).peekNextStartedActivityForResult()
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** An https server on 127.0.0.1 with the stand-in's certificate, serving [body] at /rules.json. */
    private fun httpsServer(body: String): HttpsServer {
        val password = "changeit".toCharArray()
        // The keystore is read from target/stub-keystore.p12, which must exist before the test
        // runs. Its keys become the server's certificate through the KeyManagerFactory.
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stub-keystore.p12").inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS")
        // Only key managers are given; the null trust managers and random source fall back to the
        // JSSE defaults.
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        // Port 0 lets the system pick a free port, read back through server.address.port. A
        // backlog of 0 means the system default.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/rules.json") { ex ->
                val bytes = body.toByteArray()
                // The exact body length is sent as Content-Length before writing, and closing the
                // response body ends the exchange.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }
}
