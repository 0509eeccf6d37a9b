/*
 * Drives MainActivity's licence screen through the Compose test rule, with CloudStandIn started in
 * the init block. JUnit builds a new instance for each test, so start runs before the rule
 * launches the activity in every test. One test checks how the code is formatted and refused on
 * screen, and one sends a well-formed code and shows the reply. The third writes an activated
 * device's prefs to reach the suspended screen and its two ways out.
 */
package cl.torneren.pos

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStandIn

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    init { CloudStandIn.start() }

    @Test fun startShowsActivationAndRefusesMalformedCodeLocally() {
        compose.waitFor("ACTIVACIÓN DE LICENCIA")
        // Typed in lower case, the code appears upper-cased in the field; with only two groups it
        // gets the format message.
        compose.onNodeWithText("Código de activación").performTextInput("lux-ab12")
        compose.onNodeWithText("ACTIVAR TORNEREN POS").performClick()
        compose.waitFor("El código debe tener el formato LUX-XXXX-XXXX-XXXX.")
        // The node's text holds both the field label and its value, hence the two strings.
        compose.onNodeWithText("Código de activación").assertTextEquals("Código de activación", "LUX-AB12")
    }

    @Test fun wellFormedCodeIsFormattedSentAndTheAnswerShown() {
        compose.waitFor("ACTIVACIÓN DE LICENCIA")
        // Spaces become dashes and letters are upper-cased. Anything past the fourth group, here
        // 99, is dropped.
        compose.onNodeWithText("Código de activación").performTextInput("lux ab12 cd34 ef56 99")
        compose.onNodeWithText("Código de activación").assertTextEquals("Código de activación", "LUX-AB12-CD34-EF56")
        compose.onNodeWithText("ACTIVAR TORNEREN POS").performClick()
        // The reply to the sent code appears as the invalid-code message.
        compose.waitFor("Código de activación inválido.")
    }

    @Test fun blockedLicenceRetriesOrTakesAnotherCode() {
        // The prefs are written after the activity has started, so it is recreated to read them.
        compose.activatedDevice()
        compose.activityRule.scenario.recreate()
        compose.waitFor("ACCESO SUSPENDIDO")
        compose.onNodeWithText("La licencia está suspendida.").assertExists()
        // Retrying validation lands back on the suspended screen.
        compose.onNodeWithText("REINTENTAR VALIDACIÓN").performClick()
        compose.waitFor("ACCESO SUSPENDIDO")
        compose.onNodeWithText("USAR OTRA LICENCIA").performClick()
        compose.waitFor("Ingresa un nuevo código de activación.")
    }
}
