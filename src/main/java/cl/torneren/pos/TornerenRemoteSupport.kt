/*
 * Registers a remote-assistance request for this device with a cloud function and lets the user
 * close it again, with a Compose panel driving the flow. The panel collects a remote-desktop
 * address and a consent checkbox, then calls request on a coroutine. request reads the device
 * credentials stored by licence activation, posts them, and saves the returned request id. That
 * saved id is the shared state: it decides whether the panel shows the cancel button, and cancel
 * sends it back and then clears it. Both network calls go through post, which turns any non-2xx
 * status or missing ok flag into an exception.
 */
package cl.torneren.pos

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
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
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object TornerenRemoteSupport {
    private const val ENDPOINT = "https://remote-support.example/functions/v1/pos-remote-support"
    /**
     * Preferences written by the licence flow; this object only reads device_uuid and device_token
     * from them.
     */
    private const val PREFS = "torneren_cloud_license"
    /**
     * Separate preferences owned by this object, holding only request_id.
     */
    private const val SESSION_PREFS = "torneren_remote_support"

/**
 * === Qué hace ===
 * Gestiona el registro de soporte remoto (AnyDesk): persiste la última solicitud y la comunica al edge function POS Remote Support.

 * === Qué toca ===
 * Lee/escribe SharedPreferences con id de solicitud; realiza HTTP POST al edge function con device UUID/token; lanza Intent a la app AnyDesk si está instalada o abre su ficha en Play Store.

 * === Parámetros clave ===
 * `ENDPOINT`: URL del edge function. `SESSION_PREFS`: nombre de SharedPreferences para almacenar request ID. `PREFS`: nombre de preferencias del sistema de licencias cloud.
 */
    fun lastRequestId(context: Context): String =
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).getString("request_id", null).orEmpty()

    /**
     * Runs on the IO dispatcher, so callers may invoke it from the main thread. It throws
     * IllegalStateException before any network call when either credential is blank after
     * trimming. Any exception from post propagates, and in that case nothing is saved.
     */
    suspend fun request(context: Context, anydeskId: String, actor: String): String = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val uuid = prefs.getString("device_uuid", null).orEmpty().trim()
        val token = prefs.getString("device_token", null).orEmpty().trim()
        if (uuid.isEmpty() || token.isEmpty()) error("Primero activa la licencia Luxcenit Cloud.")
        val body = JSONObject()
            .put("action", "REQUEST")
            .put("deviceUuid", uuid)
            .put("deviceToken", token)
            .put("anydeskId", anydeskId)
            .put("requestedBy", actor)
            .put("localConsent", true)
        // The reply must contain request.id; a missing key throws JSONException even though post
        // has already accepted the ok flag.
        val id = post(body).getJSONObject("request").getString("id")
        saveRequestId(context, id)
        id
    }

    /**
     * Returns false without any network call when no id is stored. The stored id is cleared only
     * after post returns normally, so a failed call leaves it in place for a later retry.
     */
    suspend fun cancel(context: Context): Boolean = withContext(Dispatchers.IO) {
        val id = lastRequestId(context)
        if (id.isBlank()) return@withContext false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Here the credentials are sent untrimmed, with an empty string when absent, and are not
        // checked before posting.
        val body = JSONObject()
            .put("action", "CANCEL")
            .put("deviceUuid", prefs.getString("device_uuid", ""))
            .put("deviceToken", prefs.getString("device_token", ""))
            .put("requestId", id)
        // Because post throws unless ok is true, this value is true whenever execution reaches it.
        val ok = post(body).optBoolean("ok", false)
        saveRequestId(context, "")
        ok
    }

    /**
     * Writes the JSON body as UTF-8 and returns the parsed reply. Connect and read timeouts are 10
     * and 15 seconds.
     */
    @Throws(IOException::class, JSONException::class)
    private fun post(body: JSONObject): JSONObject {
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Non-2xx replies are read from errorStream, which can be null. A null or blank body
            // is parsed as {} so the status check below still runs.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val response = JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty().ifBlank { "{}" })
            // Both a non-2xx status and a 2xx reply without ok=true fail. For example, a 200 with
            // an empty body becomes {}, ok defaults to false, and the generic message is thrown.
            if (connection.responseCode !in 200..299 || !response.optBoolean("ok", false)) {
                error(response.optString("message").ifBlank { "No se pudo registrar la solicitud." })
            }
            response
        } finally {
            // Runs on success and after every thrown error, releasing the connection.
            connection.disconnect()
        }
    }

    /**
     * apply writes asynchronously. Storing an empty string reads back as blank, which
     * lastRequestId treats the same as a missing key.
     */
    private fun saveRequestId(context: Context, id: String) {
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().putString("request_id", id).apply()
    }

    /**
     * Launches the installed remote-desktop app when the package manager has a launch intent for
     * it. Otherwise it shows a toast and opens the store listing, and the early return keeps that
     * fallback from also running.
     */
    fun openAnyDesk(context: Context) {
        context.packageManager.getLaunchIntentForPackage("com.anydesk.anydeskandroid")?.let {
            context.startActivity(it)
            return
        }
        Toast.makeText(context, "Instala AnyDesk y vuelve al POS para solicitar soporte.", Toast.LENGTH_LONG).show()
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.anydesk.anydeskandroid")))
    }
}

/**
 * State is held with remember, so requestId is read from preferences once when the panel enters
 * composition. working disables the inputs and buttons while a call is in flight, and each
 * launched call resets it in finally.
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

        // Enabled only when idle, with the consent box ticked and a non-blank id. working is set
        // before launch, so a second tap is blocked until the call ends.
        Button(
            enabled = !working && authorized && anydeskId.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                working = true
                scope.launch {
                    try {
                        requestId = TornerenRemoteSupport.request(context, anydeskId, actor)
                        message = "Solicitud enviada. Espera que soporte te contacte por AnyDesk y acepta la conexión en esta tablet."
                    } catch (e: Exception) {
                        // Any exception lands here, including the credential and server errors
                        // raised by error(). A null message falls back to the no-connection text.
                        message = "Error: ${e.message ?: "No hay conexión con Cloud."}"
                    } finally {
                        working = false
                    }
                }
            }
        ) {
            Text(if (working) "ENVIANDO…" else "SOLICITAR SOPORTE REMOTO")
        }

        // The cancel controls appear whenever an id is held, whether it was obtained in this
        // session or loaded from preferences.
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
                            // requestId is cleared whenever cancel returns without throwing,
                            // including when no id was stored and cancel returned false.
                            TornerenRemoteSupport.cancel(context)
                            requestId = ""
                            message = "Solicitud cerrada. Recuerda finalizar también la conexión desde AnyDesk."
                        } catch (e: Exception) {
                            // On failure requestId stays set, so the cancel button remains
                            // available.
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
