/*
 * Runs a small HTTP server on a fixed port that serves a customer-facing web page and a JSON
 * snapshot of the current order, both only under a random per-start token path. start opens the
 * listening socket and launches an accept loop that hands each connection to a two-thread pool.
 * stop closes the socket and clears token and snapshot, which also ends the loop because the loop
 * compares the shared socket field with its own server. publish replaces the snapshot that the
 * page polls, and url builds the address to open on the display device.
 */
package cl.torneren.pos

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/** Servidor HTTP local mínimo (sin dependencias) para la pantalla del cliente y el snapshot del pedido. */
internal object CustomerDisplayServer {
    /**
     * If the port is taken, the ServerSocket constructor throws and start records the message as
     * errorMessage.
     */
    private const val PORT = 8765
    @Volatile private var socket: ServerSocket? = null
    @Volatile private var token = ""
    /**
     * Replaced as a whole string by publish and reset by stop, so serve reads either the old or
     * the new JSON without locking.
     */
    @Volatile private var snapshot = "{}"
    @Volatile var errorMessage = ""
        private set
    /**
     * With two threads and a queue of eight, ten connections can be running or waiting; the
     * eleventh is rejected and closed in the accept loop.
     */
    private val clients = ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(8))

    /**
     * The script fetches the current path plus "/state" once per second and fills rows with
     * textContent; on any failure it shows the disconnected message and clears the items.
     */
    private val page = """<!doctype html><html lang="es"><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>Luxcenit · Tu compra</title>
<style>body{margin:0;background:#101d2b;color:#fff;font:24px system-ui;padding:5vw}h1{color:#edc65a}#items{display:grid;gap:12px}.line{display:flex;justify-content:space-between;gap:20px;border-bottom:1px solid #40536a;padding:15px 0}#total{font-size:48px;color:#edc65a}#status{color:#b5c5d6}footer{margin-top:35px;font-size:18px;color:#b5c5d6}</style>
<h1 id="business">Luxcenit POS</h1><p id="status">Conectando…</p><div id="items"></div><h2 id="total"></h2><footer>Revisa tu pedido antes de pagar.</footer>
<script>const money=n=>new Intl.NumberFormat('es-CL',{style:'currency',currency:'CLP',maximumFractionDigits:0}).format(n);let last=0;async function tick(){try{const r=await fetch(location.pathname.replace(/\/$/,'')+'/state',{cache:'no-store'});if(!r.ok)throw Error();const s=await r.json();last=Date.now();document.getElementById('business').textContent=s.business||'Luxcenit POS';document.getElementById('status').textContent=s.status||'Esperando pedido';const box=document.getElementById('items');box.replaceChildren();for(const l of s.lines||[]){const row=document.createElement('div');row.className='line';const name=document.createElement('span');name.textContent=l.quantity+' × '+l.name;const price=document.createElement('span');price.textContent=money(l.quantity*l.price);row.append(name,price);box.append(row)}document.getElementById('total').textContent=money(s.total||0)}catch(e){document.getElementById('status').textContent='Sin conexión con caja — vuelve a vincular la pantalla';document.getElementById('items').replaceChildren();document.getElementById('total').textContent=''}setTimeout(tick,1000)}tick();</script></html>"""

    @Synchronized fun start(context: Context) {
        // Repeated calls while running, or with the module disabled, do nothing.
        if (socket != null || !ProfessionalAccess.enabled(context, TornerenModule.CUSTOMER_DISPLAY)) return
        if (!LocalNetworkAccess.allowed(context)) { errorMessage = "Autoriza el acceso a la red local desde Funciones profesionales"; return }
        try {
            token = UUID.randomUUID().toString().replace("-", "")
            // The one-second accept timeout makes the loop wake regularly to recheck the socket
            // field and the module access.
            val server = ServerSocket(PORT).apply { soTimeout = 1_000 }
            socket = server
            errorMessage = ""
            Thread {
                // Identity comparison: the loop ends once stop has cleared the field or a later
                // start has replaced it.
                while (socket === server) {
                    if (!ProfessionalAccess.enabled(context, TornerenModule.CUSTOMER_DISPLAY)) { stop(); break }
                    try {
                        val client = server.accept()
                        try { clients.execute { serve(context, client) } } catch (_: RejectedExecutionException) { client.close() }
                    } catch (_: SocketTimeoutException) {
                        // A timeout is the normal idle case, not an error.
                        continue
                    } catch (_: Exception) { if (socket === server) stop() }
                }
            }.apply { name = "TornerenCustomerDisplay"; isDaemon = true }.start()
        } catch (e: Exception) {
            // The socket field stays null here, so a later start can try again.
            errorMessage = e.message ?: "No se pudo iniciar la pantalla"
        }
    }

    @Synchronized fun stop() {
        // Closing makes a blocked accept throw; the loop then sees a different socket and exits
        // without calling stop again.
        runCatching { socket?.close() }
        socket = null
        token = ""
        snapshot = "{}"
    }

    /**
     * Returns null when stopped or when no IPv4 site-local, non-loopback address exists; otherwise
     * the first such address, the port and the token.
     */
    fun url(): String? = socket?.let { NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && it.isSiteLocalAddress }
        ?.hostAddress?.let { "http://$it:$PORT/$token" } }

    fun publish(business: String, lines: List<ProfessionalLine>, status: String = "Pedido actual") {
        snapshot = JSONObject()
            .put("business", business).put("status", status)
            .put("updatedAt", System.currentTimeMillis())
            .put("total", lines.sumOf { it.quantity.toLong() * it.price })
            .put("lines", JSONArray().apply {
                lines.forEach { put(JSONObject().put("name", it.name).put("quantity", it.quantity).put("price", it.price)) }
            }).toString()
    }

    // Atiende una sola petición GET: la página o el snapshot, solo con el token vigente.
    private fun serve(context: Context, client: Socket) {
        client.use {
            // Any I/O failure is dropped silently; use still closes the socket.
            try {
                it.soTimeout = 2_000
                val input = it.getInputStream()
                val requestBytes = StringBuilder()
                // Reads one byte at a time until the blank line ending the headers or 4096 chars;
                // any body is ignored.
                while (requestBytes.length < 4096) {
                    val next = input.read()
                    if (next < 0) break
                    requestBytes.append(next.toChar())
                    if (requestBytes.endsWith("\r\n\r\n")) break
                }
                val request = requestBytes.toString()
                // "GET /abc/state HTTP/1.1" splits into method "GET" and path "/abc/state".
                val parts = request.substringBefore("\r\n").split(' ')
                val path = parts.getOrNull(1) ?: ""
                // The blank-token check matters because after stop "/$token" would be just "/";
                // module access is also rechecked per request.
                val authorized = socket != null && token.isNotBlank() && ProfessionalAccess.enabled(context, TornerenModule.CUSTOMER_DISPLAY) &&
                    parts.firstOrNull() == "GET" && (path == "/$token" || path == "/$token/state")
                val status = if (authorized) "200 OK" else "404 Not Found"
                val body = when {
                    !authorized -> "No disponible"
                    path.endsWith("/state") -> snapshot
                    else -> page
                }
                val bytes = body.toByteArray(Charsets.UTF_8)
                // Unauthorized replies are the plain text "No disponible" labelled text/html with
                // status 404.
                val contentType = if (authorized && path.endsWith("/state")) "application/json" else "text/html"
                it.getOutputStream().apply {
                    // Content-Length plus Connection: close tell the browser the whole reply, and
                    // use closes the socket right after flush.
                    write(("HTTP/1.1 $status\r\nContent-Type: $contentType; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nConnection: close\r\n\r\n")
                        .toByteArray(Charsets.UTF_8))
                    write(bytes)
                    flush()
                }
            } catch (_: Exception) {
            }
        }
    }
}
