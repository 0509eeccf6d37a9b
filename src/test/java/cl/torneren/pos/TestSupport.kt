package cl.torneren.pos

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import android.content.Context
import cl.torneren.pos.ui.theme.TornerenPOSTheme
import stubs.CloudStandIn

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun MainRule.waitFor(text: String, millis: Long = 15_000) =
    waitUntil(millis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** The till as MainActivity joins it, composed behind the licence gate. */
fun MainRule.showTill() = runOnUiThread {
    activity.setContent {
        TornerenPOSTheme { TornerenVisualTheme(TornerenThemeMode.DARK) { TornerenPosScreen(TornerenThemeMode.DARK) {} } }
    }
}

/** The licence prefs a previous activation left, for the stand-in cloud's device. */
fun MainRule.activatedDevice(plan: String = "BASICO") {
    CloudStandIn.start()
    activity.getSharedPreferences("torneren_cloud_license", Context.MODE_PRIVATE).edit()
        .putString("device_uuid", "device-demo-0001").putString("device_token", "token-demo-0001")
        .putString("business_name", "Food Truck Demo").putString("plan", plan).putString("status", "ACTIVE")
        .putLong("last_validation_at", System.currentTimeMillis()).commit()
}
