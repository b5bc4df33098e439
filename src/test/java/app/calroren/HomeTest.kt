/*
 * Robolectric tests launch the app and read the owner home through a Compose rule: each test
 * stores finished-setup settings with ownerPhone, sets the Android state the home reports on
 * (notification access, alarm volume, maker, reader connection), then checks the texts shown and
 * the intents or settings that clicks produce. The file-level helpers change state outside the UI:
 * grantAccess marks the payment reader's access as granted, and reader drives a fresh
 * PaymentListener's connect callbacks. Because that connected state outlives a test, readerOff
 * resets it after each one.
 */
package app.calroren

import android.app.NotificationManager
import android.content.ComponentName
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.calroren.data.PaymentEntity
import app.calroren.service.PaymentListener
import app.calroren.ui.dayRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Jobs 5, 16 and 17: the owner home, its banners and fixes, the subscription and the keep-running page. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    // The reader's connected state is static: leave it off for the next test.
    @After fun readerOff() = reader(false)

    @Test fun homeShowsTodayIssuesFixesAndLocks() {
        // ownerPhone with a PIN leaves the app locked, so the next line unlocks with the same PIN
        // for the home to show.
        ownerPhone(pin = "1234") { it.copy(ownerAccountName = "Reef Cafe") }
        app.graph.lock.unlock("1234")
        // Four payments in minor units at 9, 10, 11 and 12 hours after the first value of
        // dayRange(0): 10000 + 2050 + 30000 + 500 = 42550, shown as the total MVR 425.50, with
        // 12:00 as the last.
        val day = dayRange(0).first
        listOf(10000L, 2050L, 30000L, 500L).forEachIndexed { i, amount ->
            app.graph.payments.insert(PaymentEntity(0, day + (9 + i) * 3_600_000L, amount, "MVR", "Payer $i", null, "bml", false))
        }
        // Alarm stream set to volume 1 before launch; the last fix expected below opens the sound
        // settings.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        launch().use { scenario ->
            compose.waitForText("MVR 425.50")
            listOf("Reef Cafe", "Not reading payments", "4 today", "4 payments · last at 12:00",
                "Add your QR · None paired · Voice on", "MVR 5.00", "MVR 300.00", "MVR 20.50",
            ).forEach { compose.onNodeWithText(it).assertExists() }
            // The 9:00 payment of MVR 100.00 must not be listed, while the three later ones are.
            compose.onNodeWithText("MVR 100.00").assertDoesNotExist()
            // Errors come before warnings (the Connect warning is listed first).
            assertTrue(top("Notification access is off") < top("so your counters get payments"))
            // The count of Fix buttons is read once; each is then found again by index, clicked,
            // and the intent it started is taken from Robolectric's record of started activities,
            // giving their actions in screen order.
            val opened = compose.onAllNodesWithText("Fix").fetchSemanticsNodes().indices.map { i ->
                compose.onAllNodesWithText("Fix")[i].performScrollTo().performClick()
                shadowOf(app).nextStartedActivity.action
            }
            assertEquals(
                listOf(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_SOUND_SETTINGS),
                opened,
            )

            // Access granted but the reader not bound: a banner says so; once bound, home listens.
            grantAccess()
            // Recreating the activity makes the home show the newly granted access.
            scenario.recreate()
            compose.onNodeWithText("Notification access is off").assertDoesNotExist()
            compose.onNodeWithText("Not reading bank notifications: turn notification access off and on").assertExists()
            // A new listener instance is enough, since the connected state is static.
            reader(true)
            compose.waitForText("Listening for payments")
            compose.onNodeWithText("Not reading bank notifications", substring = true).assertDoesNotExist()

            compose.onNodeWithContentDescription("Lock").performScrollTo().performClick()
            assertTrue(app.graph.lock.locked.value)
        }
    }

    /**
     * The relay stub must serve, as it answers the account check of a joined phone with an ended
     * subscription; without a relay token no such check shows.
     */
    @Test fun subscriptionBannerOnlyForAJoinedPhone() {
        RelayStub.ensureRunning()
        grantAccess()
        reader(true)
        ownerPhone()
        launch().use {
            compose.waitForText("Listening for payments")
            compose.onNodeWithText("Check again").assertDoesNotExist()
        }
        app.graph.settings.update { it.copy(relayToken = "joined") }
        launch().use {
            compose.waitForText("Check again")
            compose.onNodeWithText("Subscription ended").assertExists()
            compose.onNodeWithText("Not announcing: subscription ended").assertExists()
        }
    }

    @Test fun strictMakerKeepRunningGuideClearsTheBanner() {
        // Only a listed strict maker gets the keep-running banner; Robolectric resets this value
        // for the next test.
        ShadowBuild.setManufacturer("Xiaomi")
        ownerPhone()
        launch().use {
            compose.onNodeWithText("Finish the background setup for Xiaomi").assertExists()
            compose.onNodeWithText("Open").performScrollTo().performClick()
            compose.onNodeWithText("Background setup for Xiaomi").assertExists()
            compose.onNodeWithText("Turn on Autostart for the app").assertExists()
            compose.onNodeWithText("I've done this").performClick()
            // Polls up to 20 s until the confirmation is stored, before going back to check that
            // the banner is gone.
            compose.waitUntil(20_000) { app.graph.settings.current().keepRunningConfirmed }
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("TODAY").assertExists()
            compose.onNodeWithText("Finish the background setup for Xiaomi").assertDoesNotExist()
        }
    }

    /**
     * Vertical offset of the first node containing text; a smaller value means higher on screen,
     * which is how banner order is compared.
     */
    private fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().positionInRoot.y
}

/**
 * Marks PaymentListener as granted notification listener access in Robolectric's
 * NotificationManager shadow.
 */
private fun grantAccess() = shadowOf(app.getSystemService(NotificationManager::class.java))
    .setNotificationListenerAccessGranted(ComponentName(app, PaymentListener::class.java), true)

/**
 * Builds a new PaymentListener service and calls its connected or disconnected callback.
 */
private fun reader(connected: Boolean) = Robolectric.buildService(PaymentListener::class.java).create().get()
    .let { if (connected) it.onListenerConnected() else it.onListenerDisconnected() }
