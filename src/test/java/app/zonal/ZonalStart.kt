/*
 * Renders the app's first screen under Robolectric with native graphics and reports it as a PNG
 * file and a list of on-screen texts.
 */
package app.zonal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host: Robolectric starts MainActivity through the manifest's
 * ZonalApplication, lets the first screen settle, writes a screenshot to target/zonal-start.png
 * and prints the texts on the screen. Not part of the test run (its name matches no test
 * pattern); the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZonalStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // The clock is stepped 2 s between two idles, so work scheduled within that time has run
        // before the capture.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so it covers the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/zonal-start.png")
        // PNG is lossless, so the quality of 100 is ignored; use closes the stream.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("Texts on the screen:")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        // Walks the unmerged tree depth first, printing a node's own texts before its children's.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.children.forEach(::printTexts)
    }
}
