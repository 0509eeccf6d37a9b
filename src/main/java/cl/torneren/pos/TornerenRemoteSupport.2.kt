package cl.torneren.pos

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Panel where the user enters an AnyDesk ID, confirms consent, then sends or cancels a support
 * request on behalf of actor.
 */
@Composable
fun TornerenRemoteSupportPanel(
    context: Context,
    actor: String,
    businessName: String
) {
    var anydeskId by remember { mutableStateOf("") }
    var authorized by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    // Read once on first composition; remember does not re-read lastRequestId later, so afterwards
    // the id changes only through the request and cancel handlers here.
    var requestId by remember { mutableStateOf(TornerenRemoteSupport.lastRequestId(context)) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme

    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("SOPORTE REMOTO AUTORIZADO", color = colorScheme.onBackground, fontWeight = FontWeight.Bold)
        Text("Negocio: $businessName", color = colorScheme.onBackground)
        Text(
            "1. Abre AnyDesk y busca 'Tu dirección' (9 o 10 dígitos). 2. Ingresa esa dirección. 3. Solicita asistencia. 4. Acepta la conexión y el aviso de Android cuando el soporte llame.",
            color = colorScheme.onBackground
        )

        OutlinedButton(onClick = { TornerenRemoteSupport.openAnyDesk(context) }, modifier = Modifier.fillMaxWidth()) {
            Text("PASO 1: ABRIR ANYDESK")
        }

        OutlinedTextField(
            value = anydeskId,
            // Whitespace is stripped and the input capped at 90 characters
            onValueChange = { anydeskId = it.filter { c -> !c.isWhitespace() }.take(90) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working,
            singleLine = true,
            label = { Text("PASO 2: ID AnyDesk") },
            placeholder = { Text("Ingresa tu 'Tu dirección' de AnyDesk"); },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colorScheme.onBackground,
                unfocusedTextColor = colorScheme.onBackground,
                cursorColor = colorScheme.primary,
                focusedBorderColor = colorScheme.primary,
                focusedLabelColor = colorScheme.onBackground,
                unfocusedLabelColor = colorScheme.onBackground
            )
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = authorized,
                onCheckedChange = { authorized = it },
                enabled = !working
            )
            Text(
                "Estoy en la tablet y autorizo enviar esta solicitud de asistencia. " +
                    "Compartir la pantalla requerirá una aceptación adicional en AnyDesk.",
                color = colorScheme.onBackground
            )
        }

        // Sending needs the consent box ticked and a non-blank ID, and is blocked while a send or
        // cancel is running. working is set before the coroutine starts, so a second tap cannot
        // launch a duplicate request.
        Button(
            enabled = !working && authorized && anydeskId.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                working = true
                scope.launch {
                    try {
                        // On success the returned id replaces requestId, which shows the cancel
                        // section below. On failure the previous id is kept.
                        requestId = TornerenRemoteSupport.request(context, anydeskId, actor)
                        message = "Solicitud enviada. Espera que soporte te contacte por AnyDesk y acepta la conexión en esta tablet."
                    } catch (e: Exception) {
                        // A null exception message falls back to a no-connection text.
                        message = "Error: ${e.message ?: "No hay conexión con Cloud."}"
                    } finally {
                        // Reset in finally so the controls unlock whether the call succeeds or
                        // throws.
                        working = false
                    }
                }
            }
        ) {
            Text(if (working) "ENVIANDO…" else "SOLICITAR SOPORTE REMOTO")
        }

        // Cancel is offered only while a request id is known.
        if (requestId.isNotBlank()) {
            Text(
                "Solicitud registrada. Si terminas la asistencia, corta la conexión desde AnyDesk y cancela la solicitud aquí.",
                color = colorScheme.onBackground
            )
            OutlinedButton(
                enabled = !working,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    working = true
                    scope.launch {
                        try {
                            // requestId is cleared only after cancel returns. If it throws, the id
                            // stays and this button remains visible, so the cancel can be retried.
                            TornerenRemoteSupport.cancel(context)
                            requestId = ""
                            message = "Solicitud cerrada. Recuerda finalizar también la conexión desde AnyDesk."
                        } catch (e: Exception) {
                            message = "No se pudo cerrar: ${e.message}"
                        } finally {
                            working = false
                        }
                    }
                }
            ) { Text("FINALIZAR / CANCELAR") }
        }

        if (message.isNotBlank()) Text(message, color = colorScheme.onBackground)

        Spacer(Modifier.height(8.dp))
        Text(
            "Privacidad: Luxcenit POS no captura pantallas ni permite control sin autorización. " +
                "El personal puede rechazar o finalizar la sesión directamente en AnyDesk.",
            color = colorScheme.onBackground
        )
    }
}
