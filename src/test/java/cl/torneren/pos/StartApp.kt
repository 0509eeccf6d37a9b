/*
 * Launches MainActivity with CloudStandIn started and, when a code is given, activates with it
 * before capturing the screen. The capture draws the window's decor view into a bitmap and writes
 * it as PNG. It then prints the texts by walking the Compose semantics tree from the root, parent
 * before children.
 */
package cl.torneren.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStandIn

/**
 * The README's start command: MainActivity as a user opens it, with the cloud stand-in up. An activation code may be given as
 * -Dstart.code; the screen is saved to target/screenshot.png and the texts shown are printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    init { CloudStandIn.start() }

    @Test fun start() {
        compose.waitFor("ACTIVACIÓN DE LICENCIA")
        // A missing or blank property skips activation.
        System.getProperty("start.code")?.takeIf { it.isNotBlank() }?.let { code ->
            compose.onNodeWithText("Código de activación").performTextInput(code)
            compose.onNodeWithText("ACTIVAR TORNEREN POS").performClick()
            // Waiting for idle first lets the click's work begin; then the test waits up to 30
            // seconds for a node with the button text.
            compose.waitForIdle()
            compose.waitFor("ACTIVAR TORNEREN POS", 30_000)
        }
        // The decor view covers the whole window, so the image includes everything drawn in it.
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened. PNG is lossless, so the quality of 100 has no effect.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screenshot.png. Texts shown:")
        compose.onNode(isRoot()).fetchSemanticsNode().let { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                // Text holds a list of strings, and each is printed on its own line.
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                // Editable values are printed in brackets so input fields stand apart from plain
                // labels.
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
                // Children are visited after their parent, giving a depth-first order.
                node.children.forEach(::walk)
            }
            walk(root)
        }
    }
}
