// Stand-in (server): Luxcenit Cloud, which can't be reached here. One small HTTPS server on
// 127.0.0.1:443 serving the endpoints the app posts to under /functions/v1/, its state in memory,
// seeded from stubs/cloud-data.json. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts
// and trusts the certificate it makes at start with the JDK's keytool. Licence calls always refuse.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the server and its TLS context only while none exists, then installs that context as the
 * JVM default for HttpsURLConnection and SSLContext. Each /functions/v1/ body is read as JSON,
 * with a blank body taken as {}, and handled under this object's lock, so the maps and seeded JSON
 * change one request at a time; an exception while parsing or handling becomes a 400. Dispatch
 * goes by the path's last segment: outages first, then the two licence names, then deviceUuid and
 * deviceToken must match a seeded device or the answer is 401. Sales and sessions are kept under
 * deviceUuid:localId, so a resend overwrites.
 */
object CloudStandIn {
    private val seed = JSONObject(File("stubs/cloud-data.json").readText())
    val devices: JSONArray = seed.getJSONArray("devices")
    val catalog: JSONObject = seed.getJSONObject("catalog")
    val inventory: JSONObject = seed.getJSONObject("inventory")
    val update: JSONObject = seed.getJSONObject("update")
    val staff = JSONArray()
    var staffVersion = 0L
    val sales = mutableMapOf<String, JSONObject>()
    val cashSessions = mutableMapOf<String, JSONObject>()
    val inventoryEvents = mutableMapOf<String, JSONObject>()
    val supportRequests = mutableMapOf<String, JSONObject>()
    /** How far the stand-in's clock runs ahead of this machine's (a run may set it). */
    var clockOffsetMs = 0L
    /** Endpoints out of service (a run may set them): they answer 503. */
    val outages = mutableSetOf<String>()
    private val apk: ByteArray by lazy { "stand-in APK ${update.optInt("versionCode")}".toByteArray() }
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val ssl = sslContext()
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/functions/v1/") { exchange -> answer(exchange) { post(exchange.requestURI.path.substringAfterLast('/'), it) } }
            createContext("/storage/v1/object/public/") { exchange -> send(exchange, 200, apk) }
            start()
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        SSLContext.setDefault(ssl)
    }

    /** A self-signed certificate for the five hosts, made with keytool; both key and trust. */
    private fun sslContext(): SSLContext {
        val store = File.createTempFile("cloud-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val hosts = File("stubs/hosts").readLines().filter { it.startsWith("127.") }.joinToString(",") { "dns:" + it.split(' ').last() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=pos-cloud.example", "-ext", "SAN=$hosts", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "stand-in").redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stand-in".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "stand-in".toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        val (code, body) = try {
            synchronized(this) { handle(JSONObject(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" })) }
        } catch (e: Exception) {
            400 to JSONObject().put("ok", false).put("message", "Solicitud inválida: ${e.message}")
        }
        send(exchange, code, body.toString().toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun refuse(code: Int, error: String, message: String) = code to JSONObject().put("ok", false).put("error", error).put("message", message)

    private fun post(endpoint: String, body: JSONObject): Pair<Int, JSONObject> {
        if (endpoint in outages) return refuse(503, "UNAVAILABLE", "Luxcenit Cloud no disponible")
        when (endpoint) {
            "license-activate" -> return 403 to JSONObject().put("ok", false).put("error", "INVALID_CODE")
            "license-validate" -> return 403 to JSONObject().put("ok", false).put("error", "LICENSE_BLOCKED")
        }
        val device = (0 until devices.length()).map { devices.getJSONObject(it) }.firstOrNull {
            it.getString("deviceUuid") == body.optString("deviceUuid") && it.getString("deviceToken") == body.optString("deviceToken")
        } ?: return refuse(401, "INVALID_DEVICE", "Dispositivo no autorizado en Luxcenit Cloud")
        return when (endpoint) {
            "catalog-sync" -> 200 to catalogSync(body)
            "sales-sync" -> 200 to ok().also { sales[device.getString("deviceUuid") + ":" + body.getLong("localSaleId")] = body }
            "cash-session-sync" -> 200 to ok().also { cashSessions[device.getString("deviceUuid") + ":" + body.getLong("localSessionId")] = body }
            "inventory-sale-consume" -> 200 to inventoryConsume(body)
            "staff-sync" -> staffSync(body)
            "app-update-check-targeted" -> 200 to updateCheck(body)
            "pos-device-clock-check" -> {
                val now = System.currentTimeMillis() + clockOffsetMs
                200 to ok().put("serverTimeMs", now).put("clockOk", Math.abs(body.getLong("deviceTimeMs") - now) <= 5 * 60 * 1000L)
            }
            "pos-remote-support" -> remoteSupport(body)
            else -> refuse(404, "NOT_FOUND", "Función desconocida: $endpoint")
        }
    }

    private fun catalogSync(body: JSONObject): JSONObject {
        val version = catalog.getLong("version")
        val inventoryVersion = inventory.getLong("version")
        val changed = body.optLong("knownVersion") != version || body.optLong("knownInventoryVersion") != inventoryVersion
        val answer = ok().put("version", version).put("changed", changed).put("inventoryVersion", inventoryVersion)
        if (changed) {
            answer.put("products", catalog.getJSONArray("products")).put("categories", catalog.getJSONArray("categories"))
                .put("supplies", inventory.getJSONArray("supplies")).put("inventoryRules", inventory.getJSONArray("rules"))
        }
        return answer
    }

    /** SALE events take their deductions from the supplies; CANCEL gives back those of the sale it names. */
    private fun inventoryConsume(body: JSONObject): JSONObject {
        val key = body.getString("eventKey")
        if (inventoryEvents.containsKey(key)) return ok().put("duplicate", true)
        val (deductions, sign) = when (body.getString("eventType")) {
            "CANCEL" -> (inventoryEvents[body.optString("originalEventKey")]?.optJSONArray("deductions") ?: JSONArray()) to 1.0
            else -> (body.optJSONArray("deductions") ?: JSONArray()) to -1.0
        }
        val supplies = inventory.getJSONArray("supplies")
        for (i in 0 until deductions.length()) {
            val deduction = deductions.getJSONObject(i)
            (0 until supplies.length()).map { supplies.getJSONObject(it) }.firstOrNull { it.getString("id") == deduction.getString("inventoryItemId") }
                ?.let { it.put("stock", Math.round((it.getDouble("stock") + sign * deduction.getDouble("quantity")) * 1000.0) / 1000.0) }
        }
        inventoryEvents[key] = body
        inventory.put("version", inventory.getLong("version") + 1)
        return ok()
    }

    private fun staffSync(body: JSONObject): Pair<Int, JSONObject> {
        val action = body.optString("action")
        if (action.isBlank()) {
            return 200 to ok().put("version", staffVersion).put("changed", body.optLong("knownVersion") != staffVersion).put("staff", staff)
        }
        val profiles = (0 until staff.length()).map { staff.getJSONObject(it) }
        val admins = profiles.filter { it.getString("role") == "ADMIN" && it.getBoolean("active") }
        val actorIsAdmin = admins.any { it.getString("pinHash") == sha256(it.getString("pinSalt") + ":" + body.optString("actorPin")) }
        val firstAdmin = admins.isEmpty() && action == "SAVE" && body.optString("role") == "ADMIN"
        if (!actorIsAdmin && !firstAdmin) return refuse(403, "NOT_ADMIN", "Se requiere el PIN de un administrador")
        val staffId = body.optString("staffId")
        val existing = profiles.firstOrNull { it.getString("cloudId") == staffId }
        when (action) {
            "DELETE" -> {
                existing ?: return refuse(404, "NOT_FOUND", "Perfil no encontrado")
                staff.remove(profiles.indexOf(existing))
            }
            "SAVE" -> {
                val pin = body.optString("pin")
                if (existing == null && pin.length < 4) return refuse(400, "INVALID_PIN", "El PIN debe tener al menos 4 dígitos")
                val profile = existing ?: JSONObject().put("cloudId", UUID.randomUUID().toString()).put("sortOrder", staff.length()).also { staff.put(it) }
                profile.put("name", body.getString("name")).put("role", body.getString("role")).put("active", body.optBoolean("active", true))
                if (pin.isNotBlank()) {
                    val salt = UUID.randomUUID().toString()
                    profile.put("pinSalt", salt).put("pinHash", sha256("$salt:$pin"))
                }
            }
            else -> return refuse(400, "INVALID_ACTION", "Acción desconocida: $action")
        }
        staffVersion += 1
        return 200 to ok()
    }

    private fun updateCheck(body: JSONObject): JSONObject {
        val available = update.getInt("versionCode") > body.getInt("currentVersionCode")
        val answer = ok().put("updateAvailable", available)
        if (available) {
            answer.put("latestVersionCode", update.getInt("versionCode")).put("latestVersionName", update.getString("versionName"))
                .put("mandatory", update.optBoolean("mandatory")).put("releaseNotes", update.optString("releaseNotes"))
                .put("apkUrl", "https://pos-cloud.example/storage/v1/object/public/" + update.getString("apkFile"))
                .put("sha256", sha256(apk))
        }
        return answer
    }

    private fun remoteSupport(body: JSONObject): Pair<Int, JSONObject> = when (body.optString("action")) {
        "REQUEST" -> {
            val id = UUID.randomUUID().toString()
            supportRequests[id] = JSONObject().put("id", id).put("anydeskId", body.optString("anydeskId"))
                .put("requestedBy", body.optString("requestedBy")).put("status", "PENDING")
            200 to ok().put("request", supportRequests.getValue(id))
        }
        "CANCEL" -> supportRequests[body.optString("requestId")]?.let { 200 to ok().also { _ -> it.put("status", "CANCELLED") } }
            ?: refuse(404, "NOT_FOUND", "Solicitud no encontrada")
        else -> refuse(400, "INVALID_ACTION", "Acción desconocida")
    }

    private fun sha256(value: String): String = sha256(value.toByteArray())

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
