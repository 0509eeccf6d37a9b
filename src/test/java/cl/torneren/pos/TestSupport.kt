package cl.torneren.pos

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import cl.torneren.pos.ui.theme.TornerenPOSTheme

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun MainRule.waitFor(text: String, millis: Long = 15_000) =
    waitUntil(millis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** The till as MainActivity joins it, composed behind the licence gate. */
fun MainRule.showTill() = runOnUiThread {
    activity.setContent {
        TornerenPOSTheme { TornerenVisualTheme(TornerenThemeMode.DARK) { TornerenPosScreen(TornerenThemeMode.DARK) {} } }
    }
}
