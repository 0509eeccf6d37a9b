/*
 * Checks the device clock against a cloud endpoint and can open the system date settings. check
 * reads the stored device identity, posts it with the local time, then compares the server's time,
 * corrected for network delay, against the local clock within five minutes. Missing credentials,
 * HTTP errors, bad JSON and exceptions all become an unsafe result instead of a thrown error. Only
 * the comparison branch (server verdict, missing server time or excessive drift) sets
 * clockMismatch. openDateTimeSettings needs no prior call and works on its own.
 */
package cl.torneren.pos

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TornerenClockGuard {
    private const val URL_CLOCK = "https://pos-cloud.example/functions/v1/pos-device-clock-check"
    /**
     * 5 × 60 × 1000 = 300000 ms of allowed drift.
     */
    private const val MAX_DIFFERENCE_MS = 5 * 60 * 1000L

    /**
     * Falls back to the general settings screen if the date screen can't be launched;
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. Returns false only when both
     * launches throw.
     */
    fun openDateTimeSettings(context: Context): Boolean = try {
        context.startActivity(Intent(Settings.ACTION_DATE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        try {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Runs on the IO dispatcher because the connection and stream reads block.
     */
    suspend fun check(context: Context, kind: String): TornerenClockCheck = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("torneren_cloud_license", Context.MODE_PRIVATE)
        val uuid = prefs.getString("device_uuid", null)?.trim().orEmpty()
        val token = prefs.getString("device_token", null)?.trim().orEmpty()
        // Blank after trimming counts as missing, and then no request is made.
        if (uuid.isBlank() || token.isBlank()) {
            return@withContext TornerenClockCheck(false, "El equipo no está autorizado en Nubora Cloud. Solicita asistencia.")
        }
        var connection: HttpURLConnection? = null
        return@withContext try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val requestStartedMs = System.currentTimeMillis()
            // elapsedRealtime is monotonic, so the measured latency isn't skewed if the wall clock
            // changes during the request.
            val requestStartedRealtimeMs = SystemClock.elapsedRealtime()
            val body = JSONObject()
                .put("deviceUuid", uuid)
                .put("deviceToken", token)
                .put("deviceTimeMs", requestStartedMs)
                .put("kind", kind)
                .put("appVersion", packageInfo.versionName ?: "1.1.12")
            connection = (URL(URL_CLOCK).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Cache-Control", "no-store")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val statusCode = connection.responseCode
            // Non-2xx replies are read from errorStream; a null stream gives an empty string,
            // which JSONObject rejects, ending in the catch.
            val responseText = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            val json = JSONObject(responseText)
            // HTTP success alone isn't enough; the body must also report ok as true.
            if (statusCode !in 200..299 || !json.optBoolean("ok", false)) {
                TornerenClockCheck(false, "No se pudo comprobar la hora con Nubora Cloud. Verifica Internet e intenta nuevamente.")
            } else {
                // Measured after the whole response is read, so it covers the full round trip.
                val latencyMs = SystemClock.elapsedRealtime() - requestStartedRealtimeMs
                val serverTimeMs = json.optLong("serverTimeMs", 0L)
                val currentLocalMs = System.currentTimeMillis()
                // Server time moved forward by half the round trip approximates the time at arrival.
                val estimatedServerMs = serverTimeMs + latencyMs / 2L
                // E.g. server 1000000 ms with latency 400 gives an estimate of 1000200; a local
                // time of 1300300 differs by 300100 ms, just over the limit.
                val differenceMs = abs(currentLocalMs - estimatedServerMs)
                // A missing serverTimeMs defaults to 0 and fails here.
                if (!json.optBoolean("clockOk", false) || serverTimeMs <= 0L || differenceMs > MAX_DIFFERENCE_MS) {
                    TornerenClockCheck(
                        false,
                        "FECHA/HORA INCORRECTAS.\n\n" +
                            "La fecha u hora de esta tablet no coincide con Nubora Cloud.\n\n" +
                            "1. Pulsa ABRIR AJUSTES DE FECHA Y HORA.\n" +
                            "2. Activa 'Fecha y hora automáticas' (usar hora de la red). Activa también 'Zona horaria automática' si aparece.\n" +
                            "3. Regresa a Nubora POS y pulsa REVERIFICAR FECHA Y HORA.\n\n" +
                            "No necesitas llamar a soporte. Tus ventas se conservan y puedes cerrar una caja abierta.",
                        true,
                    )
                } else {
                    TornerenClockCheck(true, "Hora verificada con Nubora Cloud.")
                }
            }
        } catch (error: Exception) {
            // Timeouts, malformed JSON and other exceptions report a connectivity failure with
            // clockMismatch left false.
            TornerenClockCheck(false, "No se pudo comprobar la hora con Nubora Cloud. Verifica Internet e intenta nuevamente.")
        } finally {
            // Runs on every path; connection is still null if the failure came before it was
            // opened.
            connection?.disconnect()
        }
    }
}
