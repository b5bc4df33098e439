package app.calroren

import android.app.Notification
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.calroren.data.AppSettings
import app.calroren.service.PaymentListener
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The app under test, fresh for every test. */
val app: CalrorenApp get() = ApplicationProvider.getApplicationContext()

/** Stores the settings of a phone whose setup is done; with [pin] the app starts locked. */
fun ownerPhone(pin: String? = null, transform: (AppSettings) -> AppSettings = { it }) {
    app.graph.settings.update { transform(it.copy(setupDone = true)) }
    if (pin != null) app.graph.lock.setPin(pin)
    app.graph.lock.lock()
}

/** Opens the app the way the launcher does. */
fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits (up to 20 s) until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Types [digits] on the on-screen pad and presses its submit key, named [submit]. */
fun ComposeTestRule.enterPin(digits: String, submit: String = "Confirm PIN") {
    digits.forEach { onAllNodesWithText("$it").filterToOne(hasClickAction()).performScrollTo().performClick() }
    onNodeWithContentDescription(submit).performScrollTo().performClick()
    waitForIdle()
}

/** The recorded notification samples, newest first. */
fun samples() = runBlocking { app.graph.payments.recentSamples().first() }

/** Everything the voice said so far; lets the TextToSpeech stand-in report a ready voice first. */
fun spoken(): List<String> {
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
    val shadow = shadowOf(tts)
    shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
    return shadow.spokenTextList
}

/** Posts a notification to the app's notification reader, as Android does. */
fun postNotification(packageName: String, title: String, text: String) {
    val listener = Robolectric.buildService(PaymentListener::class.java).create().get()
    val notification = Notification.Builder(app, "bank")
        .setContentTitle(title).setContentText(text).build()
    listener.onNotificationPosted(
        StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()),
    )
}

/** Installs a bank app signed with the certificate [cert] (hex), so the reader can check it. */
fun installBankApp(packageName: String, cert: String = "30820102") {
    shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            this.packageName = packageName
            signatures = arrayOf(Signature(cert))
        },
    )
}

private fun tlv(id: String, v: String) = id + "%02d".format(v.length) + v

/** A valid payment QR payload (EMV fields, CRC-16/CCITT-FALSE in field 63). */
fun payQr(bank: String, account: String, name: String): String {
    val body = tlv("00", "01") + tlv("01", "11") + tlv("26", tlv("01", bank) + tlv("02", account)) + tlv("59", name) + "6304"
    var c = 0xFFFF
    for (b in body.toByteArray()) {
        c = c xor ((b.toInt() and 0xFF) shl 8)
        repeat(8) { c = if (c and 0x8000 != 0) ((c shl 1) xor 0x1021) and 0xFFFF else (c shl 1) and 0xFFFF }
    }
    return body + "%04X".format(c)
}
