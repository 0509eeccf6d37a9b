package cl.torneren.pos

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object TornerenRemoteSupport {
    private const val ENDPOINT = "https://remote-support.example/functions/v1/pos-remote-support"
    private const val PREFS = "torneren_cloud_license"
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
     * Runs on the IO dispatcher, so callers may invoke it from the main thread. Throws
     * IllegalStateException when the device has no cloud license credentials.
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
        // The response must contain request.id, otherwise JSONException is thrown and no id is
        // saved.
        val id = post(body).getJSONObject("request").getString("id")
        saveRequestId(context, id)
        id
    }

    suspend fun cancel(context: Context): Boolean = withContext(Dispatchers.IO) {
        val id = lastRequestId(context)
        // With no stored request, returns false without any network call.
        if (id.isBlank()) return@withContext false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val body = JSONObject()
            .put("action", "CANCEL")
            .put("deviceUuid", prefs.getString("device_uuid", ""))
            .put("deviceToken", prefs.getString("device_token", ""))
            .put("requestId", id)
        val ok = post(body).optBoolean("ok", false)
        // The stored id is cleared only after post returns; if post throws, the id stays for a
        // later retry.
        saveRequestId(context, "")
        ok
    }

    @Throws(IOException::class, JSONException::class)
    private fun post(body: JSONObject): JSONObject {
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                // Timeouts are in milliseconds: 10 s to connect, 15 s to read.
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Non-2xx bodies come from errorStream, which may be null.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            // A missing or blank body is parsed as "{}" so the ok check below still runs.
            val response = JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty().ifBlank { "{}" })
            // Fails on any non-2xx status or when "ok" is absent or false, preferring the server's
            // message.
            if (connection.responseCode !in 200..299 || !response.optBoolean("ok", false)) {
                error(response.optString("message").ifBlank { "No se pudo registrar la solicitud." })
            }
            response
        } finally {
            connection.disconnect()
        }
    }

    private fun saveRequestId(context: Context, id: String) {
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().putString("request_id", id).apply()
    }

    fun openAnyDesk(context: Context) {
        // A null launch intent means the app is not installed, so the Play Store page opens
        // instead.
        context.packageManager.getLaunchIntentForPackage("com.anydesk.anydeskandroid")?.let {
            context.startActivity(it)
            return
        }
        Toast.makeText(context, "Instala AnyDesk y vuelve al POS para solicitar soporte.", Toast.LENGTH_LONG).show()
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.anydesk.anydeskandroid")))
    }
}
