/*
 * Composes the till directly with showTill and walks one login. A wrong PIN is refused, and PIN
 * 1234 enters as the administrator onto the responsibilities screen. Leaving the till returns to
 * the PIN field.
 */
package cl.torneren.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun demoPinLogsInToResponsibilitiesWrongPinIsRefusedAndLogoutReturns() {
        compose.showTill()
        compose.onNodeWithText("PIN de acceso").performTextInput("9999")
        compose.onNodeWithText("INGRESAR").performClick()
        compose.waitFor("PIN incorrecto")
        // Replacement rather than input, so 1234 is not appended to the 9999 still in the field.
        compose.onNodeWithText("PIN de acceso").performTextReplacement("1234")
        compose.onNodeWithText("INGRESAR").performClick()
        compose.waitFor("OBLIGACIONES DE CAJA")
        compose.onNodeWithText("Turno de Administrador").assertExists()
        // The leave button has to be scrolled into view before it can be clicked.
        compose.onNodeWithText("SALIR DE LA CAJA").performScrollTo().performClick()
        compose.waitFor("PIN de acceso")
    }
}
