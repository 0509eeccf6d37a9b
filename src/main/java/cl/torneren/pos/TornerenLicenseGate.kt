/*
 * Decides at startup whether the point-of-sale content may be shown, by asking
 * TornerenLicenseManager for a stored or verified license and mapping its result to one of four
 * screens. A loading screen shows while the check runs. An authorized result renders the wrapped
 * content, with a banner if the check was offline. A needs-activation or error result shows a code
 * entry form, and a blocked result shows retry and change-license actions. Every manager call runs
 * on Dispatchers.IO, and its result comes back through toGateState into the single remembered
 * state, which alone picks the screen.
 */
package cl.torneren.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * matches() requires the whole string to fit: the fixed prefix and three dash-separated groups of
 * four uppercase letters or digits. The formatter's output only passes once exactly 12 characters
 * follow the prefix.
 */
private val VALID_ACTIVATION_CODE = Regex("LUX-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}")

// Normalizes typed input into the LUX-XXXX-XXXX-XXXX form, keeping a partial "L"/"LU" prefix as typed.
private fun formatActivationCode(input: String): String {
    // Lowercase is uppercased and every dash, space or symbol is dropped, so pasted or spaced
    // input collapses to bare characters before regrouping.
    val clean = input
        .uppercase()
        .filter { it in 'A'..'Z' || it in '0'..'9' }

    if (clean.isEmpty()) {
        return ""
    }

    // Without this, typing "L" would become "LUX-L", because "L" does not start with "LUX";
    // keeping "L" and "LU" as typed lets the user type the prefix by hand.
    if (clean == "L" || clean == "LU") {
        return clean
    }

    // Any other start is treated as the body, so "AB12" becomes "LUX-AB12". Example:
    // "lux12ab-cd34ef56" cleans to "LUX12ABCD34EF56", drops to "12ABCD34EF56" and gives
    // "LUX-12AB-CD34-EF56".
    val withoutPrefix = if (clean.startsWith("LUX")) clean.drop(3) else clean
    // Characters beyond the 12th are discarded, so extra keystrokes past a full code do nothing.
    val limited = withoutPrefix.take(12)
    val blocks = limited.chunked(4).joinToString("-")

    return "LUX-$blocks"
}

@Composable
fun TornerenLicenseGate(
    content: @Composable () -> Unit
) {
    val context = LocalContext.current

    // Starts as Checking so the loading screen is shown until the first manager result arrives.
    var state by remember {
        mutableStateOf<LicenseGateState>(LicenseGateState.Checking)
    }

    var code by remember {
        mutableStateOf(TextFieldValue(""))
    }

    // True while an activation request is in flight; it disables the field and button and blocks a
    // second request.
    var activating by remember {
        mutableStateOf(false)
    }

    val scope = rememberCoroutineScope()

    // The Unit key runs this check once, when the gate first enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        val result = withContext(Dispatchers.IO) {
            TornerenLicenseManager.restoreOrVerify(context)
        }

        // withContext returns to the effect's own context, so the state is written after the IO
        // work and not on the IO thread.
        state = result.toGateState()
    }

    when (val current = state) {
        LicenseGateState.Checking -> {
            LicenseLoadingScreen()
        }

        is LicenseGateState.Authorized -> {
            Column(modifier = Modifier.fillMaxSize()) {
                if (current.offline) {
                    LicenseOfflineBanner()
                }

                // weight(1f) gives the content all height left under the optional banner, so the
                // banner never overlaps it.
                Box(
                    modifier = Modifier.weight(1f)
                ) {
                    content()
                }
            }
        }

        is LicenseGateState.Activation -> {
            // The typed code survives moves between screens because it is remembered in the gate,
            // not in this screen.
            TornerenActivationScreen(
                code = code,
                message = current.message.orEmpty(),
                loading = activating,
                onCodeChange = {
                    val formatted = formatActivationCode(it.text)
                    code = TextFieldValue(
                        text = formatted,
                        selection = TextRange(formatted.length)
                    )
                },
                onActivate = {
                    if (!activating) {
                        // The text is reformatted again here rather than trusted from
                        // onCodeChange, and the field is rewritten with the caret at the end.
                        val normalized = formatActivationCode(code.text)
                        code = TextFieldValue(
                            text = normalized,
                            selection = TextRange(normalized.length)
                        )

                        // A malformed code never reaches the manager; the user stays on this
                        // screen with a format message, and activating remains false.
                        if (!VALID_ACTIVATION_CODE.matches(normalized)) {
                            state = LicenseGateState.Activation(
                                message = "El código debe tener el formato LUX-XXXX-XXXX-XXXX."
                            )
                            // The label returns from the onActivate lambda only, skipping the
                            // launch below.
                            return@TornerenActivationScreen
                        }

                        // Set before launching so a press during the same frame is rejected by the
                        // guard above.
                        activating = true

                        scope.launch {
                            val result = withContext(Dispatchers.IO) {
                                TornerenLicenseManager.activate(
                                    context = context,
                                    activationCode = normalized
                                )
                            }

                            // Resetting activating after the state change re-enables the form if
                            // the result lands on the activation screen again, for example with an
                            // error message.
                            state = result.toGateState()
                            activating = false
                        }
                    }
                }
            )
        }

        is LicenseGateState.Blocked -> {
            // This screen is reached only from a Blocked manager result.
            LicenseBlockedScreen(
                message = current.message,
                onTryAgain = {
                    state = LicenseGateState.Checking

                    scope.launch {
                        // Checking is set first so the loading screen replaces this screen while
                        // revalidation runs.
                        val result = withContext(Dispatchers.IO) {
                            TornerenLicenseManager.revalidateAndVerify(context)
                        }

                        state = result.toGateState()
                    }
                },
                onChangeLicense = {
                    TornerenLicenseManager.clearLicense(context)
                    code = TextFieldValue("")
                    state = LicenseGateState.Activation(
                        message = "Ingresa un nuevo código de activación."
                    )
                }
            )
        }
    }
}

/**
 * Maps each manager result to a gate state; Error has no screen of its own and shares the
 * activation screen, with its message shown there.
 */
private fun TornerenLicenseResult.toGateState(): LicenseGateState =
    when (this) {
        is TornerenLicenseResult.Authorized -> {
            LicenseGateState.Authorized(
                info = info,
                offline = offline
            )
        }

        is TornerenLicenseResult.NeedsActivation -> {
            LicenseGateState.Activation(message = message)
        }

        is TornerenLicenseResult.Blocked -> {
            LicenseGateState.Blocked(message = message)
        }

        is TornerenLicenseResult.Error -> {
            LicenseGateState.Activation(message = message)
        }
    }

/**
 * Sets the gate's state from a manager result, as the gate itself does.
 */
internal fun tornerenLicenseGateApplyResult(state: MutableState<LicenseGateState>, result: TornerenLicenseResult) {
    // Since it reuses toGateState, an Error result also lands on the activation screen, exactly as
    // inside the gate.
    state.value = result.toGateState()
}

@Composable
private fun LicenseLoadingScreen() {
    // Colours come from the palette composition local, so every screen here follows the
    // surrounding theme.
    val palette = LocalTornerenPalette.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "TORNEREN POS",
                color = palette.primary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black
            )

            // Shown both on first launch and while a retry from the blocked screen runs.
            CircularProgressIndicator(
                color = palette.primary
            )

            Text(
                text = "Validando licencia con Luxcenit Cloud...",
                color = palette.textMuted,
                fontSize = 14.sp
            )
        }
    }
}

@Composable
private fun TornerenActivationScreen(
    code: TextFieldValue,
    message: String,
    loading: Boolean,
    onCodeChange: (TextFieldValue) -> Unit,
    onActivate: () -> Unit
) {
    // Stateless: the code, message and loading flag all come from the gate, and edits go back
    // through the callbacks.
    val palette = LocalTornerenPalette.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(22.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = palette.panel)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = "TORNEREN POS",
                    color = palette.primary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black
                )

                Text(
                    text = "ACTIVACIÓN DE LICENCIA",
                    color = palette.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "Activa este dispositivo para comenzar tu prueba o usar tu suscripción Luxcenit.",
                    color = palette.textMuted,
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.height(4.dp))

                // onValueChange hands raw edits to the gate, which reformats them and moves the
                // caret to the end, so editing in the middle of the code jumps the caret there.
                OutlinedTextField(
                    value = code,
                    onValueChange = onCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    singleLine = true,
                    label = {
                        Text("Código de activación")
                    },
                    placeholder = {
                        Text("LUX-XXXX-XXXX-XXXX")
                    },
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Done
                    ),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = palette.primary,
                        unfocusedTextColor = palette.primary,
                        cursorColor = palette.primary,
                        focusedBorderColor = palette.primary,
                        focusedLabelColor = palette.primary
                    )
                )

                // An empty message from an Activation state with a null message hides this text
                // entirely.
                if (message.isNotBlank()) {
                    Text(
                        text = message,
                        color = if (
                            message.contains("inválido", ignoreCase = true) ||
                            message.contains("no se pudo", ignoreCase = true)
                        ) {
                            palette.danger
                        } else {
                            palette.textMuted
                        },
                        fontSize = 13.sp
                    )
                }

                Button(
                    onClick = onActivate,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !loading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.primary,
                        contentColor = palette.onPrimary
                    )
                ) {
                    // The spinner replaces the label while loading; the button is disabled too, so
                    // it cannot start a second activation.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.height(22.dp),
                            color = palette.onPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = "ACTIVAR TORNEREN POS",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Text(
                    text = "La prueba gratuita comienza cuando la licencia se activa por primera vez en Luxcenit Cloud.",
                    color = palette.textMuted,
                    fontSize = 12.sp
                )
            }
        }
    }
}

@Composable
private fun LicenseOfflineBanner() {
    val palette = LocalTornerenPalette.current

    // The text uses the background colour on the warning fill, giving the banner reversed colours
    // above the content.
    Text(
        text = "MODO SIN CONEXIÓN · licencia validada previamente",
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.warning)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = palette.background,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun LicenseBlockedScreen(
    message: String,
    onTryAgain: () -> Unit,
    onChangeLicense: () -> Unit
) {
    // Both actions are plain callbacks; this screen keeps no state of its own.
    val palette = LocalTornerenPalette.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(22.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = palette.panel)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = "ACCESO SUSPENDIDO",
                    color = palette.danger,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )

                Text(
                    text = message,
                    color = palette.textPrimary,
                    fontSize = 14.sp
                )

                // Retry keeps the stored license and asks the manager to revalidate it.
                Button(
                    onClick = onTryAgain,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.primary,
                        contentColor = palette.onPrimary
                    )
                ) {
                    Text("REINTENTAR VALIDACIÓN")
                }

                // Change license clears the stored license and empties the code field before the
                // activation screen opens.
                OutlinedButton(
                    onClick = onChangeLicense,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = "USAR OTRA LICENCIA",
                        color = palette.textPrimary
                    )
                }
            }
        }
    }
}
