/*
 * Manages this device's cloud licence. A random per-device id, and after activation a
 * server-issued device token plus the last licence details, are kept in private shared
 * preferences. activate and validate both send JSON through postJson; an ok reply goes through
 * parseInfo and then saveAuthorized, which also stamps the validation time. Replies whose error
 * code is known are mapped by serverFailure to Blocked, NeedsActivation or Error. If validate
 * throws while calling the server, it falls back to the cached details only inside the offline
 * grace window counted from the last save, so activate must succeed before validate can return
 * more than NeedsActivation.
 */
package cl.torneren.pos

import android.content.Context
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object TornerenLicenseManager {
    private const val PROJECT_URL = "https://license-cloud.example"
    private const val ACTIVATE_URL = "$PROJECT_URL/functions/v1/license-activate"
    private const val VALIDATE_URL = "$PROJECT_URL/functions/v1/license-validate"

    /**
     * Name of the private preferences file; the keys below are its entries, and clearLicense wipes
     * all of them except the device id.
     */
    private const val PREFS = "torneren_cloud_license"
    private const val KEY_DEVICE_UUID = "device_uuid"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_STATUS = "status"
    private const val KEY_PLAN = "plan"
    private const val KEY_PLAN_NAME = "plan_name"
    private const val KEY_BUSINESS_NAME = "business_name"
    private const val KEY_MODULES = "modules"
    private const val KEY_TRIAL_STARTED = "trial_started_at"
    private const val KEY_TRIAL_ENDS = "trial_ends_at"
    private const val KEY_PERIOD_ENDS = "period_ends_at"
    private const val KEY_OFFLINE_GRACE = "offline_grace_hours"
    private const val KEY_LAST_VALIDATION = "last_validation_at"
    private const val KEY_SERVER_TIME = "server_time"

    /**
     * If this lookup throws, it does so inside the try blocks of activate and validate. activate
     * then returns its connection Error, and validate takes its offline cache path.
     */
    private fun appVersion(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.1.12"
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The id is created the first time it is asked for, and also whenever the stored value is
     * blank. After that it is reused, so the server sees the same device across activations and
     * validations.
     */
    fun deviceUuid(context: Context): String {
        val p = prefs(context)
        val current = p.getString(KEY_DEVICE_UUID, null)
        if (!current.isNullOrBlank()) return current

        val next = UUID.randomUUID().toString()
        p.edit().putString(KEY_DEVICE_UUID, next).apply()
        return next
    }

    fun hasDeviceToken(context: Context): Boolean {
        return !prefs(context).getString(KEY_DEVICE_TOKEN, null).isNullOrBlank()
    }

    /**
     * The id is read before clear() and written back in the same edit. This drops the token and
     * cached details but keeps the device identity for the next activation.
     */
    fun clearLicense(context: Context) {
        val uuid = deviceUuid(context)
        prefs(context).edit()
            .clear()
            .putString(KEY_DEVICE_UUID, uuid)
            .apply()
    }

    /**
     * A blank code returns NeedsActivation without any network call; a non-blank code is sent
     * trimmed.
     */
    fun activate(context: Context, activationCode: String): TornerenLicenseResult {
        if (activationCode.isBlank()) {
            return TornerenLicenseResult.NeedsActivation("Escribe el código de activación.")
        }

        return try {
            val body = JSONObject()
                .put("activationCode", activationCode.trim())
                .put("deviceUuid", deviceUuid(context))
                .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("appVersion", appVersion(context))

            val response = postJson(ACTIVATE_URL, body)
            // A missing "ok" counts as false, so an empty reply from postJson goes to
            // serverFailure.
            if (response.json.optBoolean("ok", false)) {
                val token = response.json.optString("deviceToken", "")
                // Nothing is saved here, so the device stays unactivated even though the server
                // answered ok.
                if (token.isBlank()) {
                    TornerenLicenseResult.Error("El servidor autorizó la licencia, pero no entregó el token del dispositivo.")
                } else {
                    val info = parseInfo(response.json)
                    saveAuthorized(context, token, info)
                    TornerenLicenseResult.Authorized(info)
                }
            } else {
                serverFailure(response.json, response.code)
            }
        } catch (_: Exception) {
            TornerenLicenseResult.Error("No se pudo conectar con Luxcenit Cloud. Revisa la conexión a Internet.")
        }
    }

    /** The gate's check at start: the licence is validated as validate() does. */
    fun restoreOrVerify(context: Context): TornerenLicenseResult = validate(context)

    /** The blocked screen's retry: validated again with the server. */
    fun revalidateAndVerify(context: Context): TornerenLicenseResult = validate(context)

    /**
     * With no stored token, this returns NeedsActivation without a network call. On success it
     * saves the same token again with fresh details, and the new timestamp restarts the offline
     * grace window. A server refusal is returned as is and leaves the token and cache untouched;
     * only exceptions use the cache.
     */
    fun validate(context: Context): TornerenLicenseResult {
        val token = prefs(context).getString(KEY_DEVICE_TOKEN, null)
        if (token.isNullOrBlank()) {
            return TornerenLicenseResult.NeedsActivation()
        }

        return try {
            val body = JSONObject()
                .put("deviceUuid", deviceUuid(context))
                .put("deviceToken", token)
                .put("appVersion", appVersion(context))

            val response = postJson(VALIDATE_URL, body)
            if (response.json.optBoolean("ok", false)) {
                val info = parseInfo(response.json)
                saveAuthorized(context, token, info)
                TornerenLicenseResult.Authorized(info)
            } else {
                val failure = serverFailure(response.json, response.code)
                if (failure is TornerenLicenseResult.Blocked) {
                }
                failure
            }
        } catch (_: Exception) {
            // Example with the default 72 grace hours: a last validation 70 hours ago returns
            // Authorized with offline = true, while one 73 hours ago returns the Error below.
            val cached = loadCachedInfo(context)
            if (cached != null && isInsideOfflineGrace(context)) {
                TornerenLicenseResult.Authorized(cached, offline = true)
            } else {
                TornerenLicenseResult.Error(
                    "Luxcenit Cloud no está disponible y el período de uso sin conexión terminó. Conéctate a Internet para validar la licencia."
                )
            }
        }
    }

    /**
     * A "message" field sent by the server wins over the default text chosen by error code.
     * PLAN_INACTIVE, INVALID_DEVICE and MISSING_FIELDS have no default text, so they get the
     * generic HTTP text but are still classified below. A 500 reply with an empty body has no
     * error code and becomes Error with the text "Código HTTP 500."
     */
    private fun serverFailure(json: JSONObject, httpCode: Int): TornerenLicenseResult {
        val error = json.optString("error", "")
        val message = json.optString("message", when (error) {
            "INVALID_CODE" -> "Código de activación inválido."
            "TRIAL_EXPIRED" -> "La prueba gratuita de Luxcenit POS terminó."
            "LICENSE_BLOCKED" -> "La licencia está suspendida."
            "DEVICE_BLOCKED" -> "Este dispositivo está bloqueado."
            "DEVICE_LIMIT" -> "La licencia alcanzó el máximo de dispositivos."
            "SUBSCRIPTION_INACTIVE" -> "La suscripción no está activa."
            "SUBSCRIPTION_EXPIRED" -> "La suscripción ha vencido."
            "LICENSE_EXPIRED" -> "La licencia ha expirado."
            else -> "No fue posible validar la licencia. Código HTTP $httpCode."
        })

        return when (error) {
            "TRIAL_EXPIRED",
            "LICENSE_BLOCKED",
            "DEVICE_BLOCKED",
            "DEVICE_LIMIT",
            "PLAN_INACTIVE",
            "SUBSCRIPTION_INACTIVE",
            "SUBSCRIPTION_EXPIRED",
            "LICENSE_EXPIRED",
            "INVALID_DEVICE" -> TornerenLicenseResult.Blocked(message)
            "INVALID_CODE",
            "MISSING_FIELDS" -> TornerenLicenseResult.NeedsActivation(message)
            else -> TornerenLicenseResult.Error(message)
        }
    }

    /**
     * A missing modules array gives an empty list. planName falls back to plan. A blank or missing
     * business name becomes "Mi negocio", and a missing grace period defaults to 72 hours.
     */
    private fun parseInfo(json: JSONObject): TornerenLicenseInfo {
        val modulesArray = json.optJSONArray("modules") ?: JSONArray()
        val modules = buildList {
            for (i in 0 until modulesArray.length()) {
                add(modulesArray.optString(i))
            }
        }

        val licenseStatus = json.optString("status", "")
        val plan = json.optString("plan", "")
        val planName = json.optString("planName", json.optString("plan", ""))
        val validatedBusinessName = json.optString("businessName", "Mi negocio").trim().ifBlank { "Mi negocio" }

        return TornerenLicenseInfo(
            status = licenseStatus,
            plan = plan,
            planName = planName,
            businessName = validatedBusinessName,
            modules = modules,
            trialStartedAt = optNullableString(json, "trialStartedAt"),
            trialEndsAt = optNullableString(json, "trialEndsAt"),
            currentPeriodEndsAt = optNullableString(json, "currentPeriodEndsAt"),
            offlineGraceHours = json.optInt("offlineGraceHours", 72),
            serverTime = optNullableString(json, "serverTime")
        )
    }

    /**
     * All values go in one apply(). A null date string passed to putString removes that key, which
     * loadCachedInfo then reads back as null.
     */
    private fun saveAuthorized(context: Context, token: String, info: TornerenLicenseInfo) {
        prefs(context).edit()
            .putString(KEY_DEVICE_TOKEN, token)
            .putString(KEY_STATUS, info.status)
            .putString(KEY_PLAN, info.plan)
            .putString(KEY_PLAN_NAME, info.planName)
            .putString(KEY_BUSINESS_NAME, info.businessName)
            .putString(KEY_MODULES, JSONArray(info.modules).toString())
            .putString(KEY_TRIAL_STARTED, info.trialStartedAt)
            .putString(KEY_TRIAL_ENDS, info.trialEndsAt)
            .putString(KEY_PERIOD_ENDS, info.currentPeriodEndsAt)
            .putInt(KEY_OFFLINE_GRACE, info.offlineGraceHours)
            .putString(KEY_SERVER_TIME, info.serverTime)
            .putLong(KEY_LAST_VALIDATION, System.currentTimeMillis())
            .apply()
    }

    /**
     * This returns null whenever no token is stored, even if other keys remain, so the offline
     * fallback needs a prior activation. A corrupt modules entry yields an empty list instead of
     * throwing.
     */
    fun loadCachedInfo(context: Context): TornerenLicenseInfo? {
        val p = prefs(context)
        val token = p.getString(KEY_DEVICE_TOKEN, null)
        if (token.isNullOrBlank()) return null

        val modulesJson = p.getString(KEY_MODULES, "[]") ?: "[]"
        val modules = try {
            val arr = JSONArray(modulesJson)
            buildList { for (i in 0 until arr.length()) add(arr.optString(i)) }
        } catch (_: Exception) {
            emptyList()
        }

        return TornerenLicenseInfo(
            status = p.getString(KEY_STATUS, "") ?: "",
            plan = p.getString(KEY_PLAN, "") ?: "",
            planName = p.getString(KEY_PLAN_NAME, "") ?: "",
            businessName = p.getString(KEY_BUSINESS_NAME, "Mi negocio")?.trim().orEmpty().ifBlank { "Mi negocio" },
            modules = modules,
            trialStartedAt = p.getString(KEY_TRIAL_STARTED, null),
            trialEndsAt = p.getString(KEY_TRIAL_ENDS, null),
            currentPeriodEndsAt = p.getString(KEY_PERIOD_ENDS, null),
            offlineGraceHours = p.getInt(KEY_OFFLINE_GRACE, 72),
            serverTime = p.getString(KEY_SERVER_TIME, null)
        )
    }

    /**
     * Grace is measured from the last successful save, not from server time. A missing timestamp
     * (0) never counts as inside grace. 72 hours is 72 × 3,600,000 = 259,200,000 ms, and the
     * comparison uses <=, so exactly reaching the limit still passes.
     */
    private fun isInsideOfflineGrace(context: Context): Boolean {
        val p = prefs(context)
        val last = p.getLong(KEY_LAST_VALIDATION, 0L)
        val graceHours = p.getInt(KEY_OFFLINE_GRACE, 72)
        if (last <= 0L) return false
        return System.currentTimeMillis() - last <= graceHours.toLong() * 60L * 60L * 1000L
    }

    /**
     * Connect and read each time out after 12 seconds, and timeouts or I/O failures propagate to
     * the caller. disconnect runs in finally whether the exchange succeeds or throws.
     */
    private fun postJson(endpoint: String, body: JSONObject): HttpJsonResponse {
        val connection = URL(endpoint).openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 12000
                readTimeout = 12000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            val code = connection.responseCode
            // Non-2xx replies are read from the error stream so the server's JSON error code still
            // reaches serverFailure. A null stream or an empty body becomes an empty JSONObject,
            // while a non-JSON body throws.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            val json = if (response.isNullOrBlank()) JSONObject() else JSONObject(response)
            HttpJsonResponse(code, json)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A missing key, a JSON null, a blank value and the literal text "null" all become Kotlin
     * null.
     */
    private fun optNullableString(json: JSONObject, key: String): String? {
        if (!json.has(key) || json.isNull(key)) return null
        return json.optString(key).takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * The status code travels with the parsed body so serverFailure can cite it in its generic
     * message.
     */
    private data class HttpJsonResponse(val code: Int, val json: JSONObject)
}
