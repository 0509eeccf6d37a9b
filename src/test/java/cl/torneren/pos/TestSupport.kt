package cl.torneren.pos

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import android.content.Context
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.ui.theme.TornerenPOSTheme
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import stubs.PrinterStandIn
import kotlinx.coroutines.runBlocking
import stubs.CloudStandIn

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun MainRule.waitFor(text: String, millis: Long = 15_000) =
    waitUntil(millis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for what background work leaves, letting the main thread run between looks. */
fun MainRule.settle(millis: Long, condition: () -> Boolean) = waitUntil(millis) { waitForIdle(); condition() }

/** The till as MainActivity joins it, composed behind the licence gate. */
fun MainRule.showTill() = runOnUiThread {
    activity.setContent {
        val themeMode = remember { mutableStateOf(TornerenThemeStorage.load(activity)) }
        TornerenPOSTheme {
            TornerenVisualTheme(themeMode.value) {
                TornerenPosScreen(themeMode.value) { TornerenThemeStorage.save(activity, it); themeMode.value = it }
            }
        }
    }
}

/**
 * The licence prefs a previous activation left, for the stand-in cloud's device, on a new
 * database and with the stand-in cloud in service.
 */
fun MainRule.activatedDevice(plan: String = "BASICO") {
    CloudStandIn.start()
    CloudStandIn.outages.clear()
    CloudStandIn.clockOffsetMs = 0
    TornerenDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run { (get(null) as TornerenDatabase?)?.close(); set(null, null) }
    activity.getSharedPreferences("torneren_cloud_license", Context.MODE_PRIVATE).edit()
        .putString("device_uuid", "device-demo-0001").putString("device_token", "token-demo-0001")
        .putString("business_name", "Food Truck Demo").putString("plan", plan).putString("status", "ACTIVE")
        .putLong("last_validation_at", System.currentTimeMillis()).commit()
}

/** The printer stand-in, set as the customer voucher's network printer (the kitchen's follows it). */
fun MainRule.networkPrinter(): PrinterStandIn {
    val printer = PrinterStandIn(9100)
    TornerenPrinterSettingsStorage.saveForRole(activity, TornerenPrinterRole.CUSTOMER,
        TornerenPrinterSettings(connection = TornerenPrinterConnection.NETWORK, networkHost = "127.0.0.1", networkPort = printer.port))
    return printer
}

/** Logs in with a PIN and accepts the cashier's responsibilities. */
fun MainRule.login(pin: String = "1234") {
    waitUntil(10_000) { runBlocking { TornerenDatabase.getDatabase(activity).userDao().getActiveUsers().isNotEmpty() } }
    onNodeWithText("PIN de acceso").performTextInput(pin)
    onNodeWithText("INGRESAR").performClick()
    waitFor("ME COMPROMETO A HACERLO")
    onNodeWithText("ME COMPROMETO A HACERLO").performScrollTo().performClick()
}

/** From the administrator's panel to the till. */
fun MainRule.toTill() {
    waitForIdle()
    if (onAllNodesWithText("IR A CAJA").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("IR A CAJA").performClick()
}

/** From the opening panel: declares the opening cash and opens the session. */
fun MainRule.openCash(amount: String = "10000") {
    toTill()
    waitFor("ABRIR CAJA")
    onNodeWithText("Efectivo inicial").performTextInput(amount)
    onNodeWithText("ABRIR CAJA").performClick()
}
