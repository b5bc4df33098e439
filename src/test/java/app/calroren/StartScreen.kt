/*
 * Runs the app once under Robolectric with RelayStub started. It prints the first screen's full
 * unmerged semantics tree and saves a PNG screenshot to target/start-screen.png. The companion
 * main runs this class through JUnitCore and exits with 0 on success and 1 on failure.
 */
package app.calroren

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way it runs here (README): MainActivity under Robolectric with the relay stand-in,
 * prints the first screen's semantics tree and writes it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun show() {
        RelayStub.ensureRunning()
        launch().use { scenario ->
            compose.waitForIdle()
            // Int.MAX_VALUE as the depth prints every level, and the unmerged tree lists each
            // child node separately.
            println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val png = File("target/start-screen.png")
                // Android ignores the quality value for PNG, which is lossless.
                png.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written to ${png.absolutePath}")
            }
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // JUnitCore honours @RunWith, so the test still runs under Robolectric. Each failure's
            // trace is printed before the exit code is chosen.
            val result = JUnitCore.runClasses(StartScreen::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
