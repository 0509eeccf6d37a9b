// Stand-in (device): a network ESC/POS printer. It listens on 127.0.0.1 (port 9100 unless told
// otherwise) and keeps the bytes of each print job it receives, one job a connection.
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class PrinterStandIn(val port: Int = 9100) {
    val jobs = CopyOnWriteArrayList<ByteArray>()
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true, name = "printer-stand-in-$port") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { jobs += it.getInputStream().readBytes() } }
            }
        }
    }

    /** A job's text as the printer's code page would read it. */
    fun text(job: ByteArray): String = String(job, Charsets.ISO_8859_1)

    fun close() = server.close()
}
