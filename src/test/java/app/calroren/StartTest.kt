package app.calroren

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app opens on the setup wizard, then on the owner home once setup is done. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun freshInstallOpensTheWizard() {
        launch().use {
            compose.onNodeWithText("Get started").assertExists()
            compose.onNodeWithText("Step 1 of 7").assertExists()
        }
    }

    @Test fun finishedSetupOpensTheOwnerHome() {
        ownerPhone()
        launch().use {
            compose.onNodeWithText("TODAY").assertExists()
            compose.onNodeWithText("My shop").assertExists()
        }
    }
}
