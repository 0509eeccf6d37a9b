/*
 * Finds receipt printers over Bluetooth, USB and the local network, and sends them ESC/POS-style
 * byte tickets: tests, customer receipts, kitchen orders and cash-closure vouchers. Each print
 * call loads per-role settings from TornerenPrinterSettingsStorage and picks a device with
 * resolvePrinter. It then chooses a paper width, builds the ticket in a ByteArrayOutputStream with
 * small formatting helpers, and hands the bytes to sendBytes, which routes them by connection
 * type. detectPrinters, printTest, printSale and printCashClosure do this work on a new thread and
 * report through a callback on that thread. printKitchenGroup runs on the calling thread and
 * throws instead. Outcomes are appended to a log file in the app's files directory, which readLog
 * and clearLog expose.
 */
package cl.torneren.pos

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.app.ActivityCompat
import cl.torneren.pos.model.CashSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.nio.charset.Charset
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Holds no mutable state apart from the log file. sendBytes is synchronized on this object, so
 * sends from concurrent print threads run one at a time.
 */
object TornerenPrinterManager {
    /**
     * Lives under context.filesDir. writeLog appends to it, readLog returns it whole, and clearLog
     * empties it without deleting it.
     */
    private const val LOG_FILE_NAME = "torneren_printer_log.txt"
    /**
     * Action of the broadcast PendingIntent that sendUsb passes to UsbManager.requestPermission.
     * The intent is restricted to this app's package.
     */
    private const val ACTION_USB_PERMISSION = "cl.torneren.pos.USB_PERMISSION"

    /**
     * Service UUID used for both the secure and the insecure RFCOMM socket in sendBluetooth.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Encoding for every printed line. If the named charset cannot be loaded, ISO-8859-1 is used
     * instead.
     */
    private val cp850: Charset = runCatching { Charset.forName("") }.getOrDefault(Charsets.ISO_8859_1)

    /**
     * Collects printers from four sources: bonded Bluetooth devices, attached USB devices, network
     * hosts saved in any role's settings and, when includeNetworkScan is true, a port-9100 sweep
     * of the local subnet. Each source is guarded separately, so a failing source adds a warning
     * instead of aborting. onResult receives the merged, sorted list and a Spanish summary on the
     * worker thread, not on the caller's thread.
     */
    fun detectPrinters(
        context: Context,
        includeNetworkScan: Boolean = true,
        onResult: (List<TornerenDetectedPrinter>, String) -> Unit
    ) {
        Thread {
            val printers = mutableListOf<TornerenDetectedPrinter>()
            val warnings = mutableListOf<String>()

            try {
                printers += detectBluetooth(context)
            } catch (e: Exception) {
                warnings += "Bluetooth: ${e.message ?: "no disponible"}"
            }
            try {
                printers += detectUsb(context)
            } catch (e: Exception) {
                warnings += "USB: ${e.message ?: "no disponible"}"
            }

            // Keeps one candidate per distinct host:port across all roles. When two roles share an
            // address, the role that comes first in TornerenPrinterRole.entries supplies the
            // fallback name.
            val savedNetworkCandidates = TornerenPrinterRole.entries
                .map { it to TornerenPrinterSettingsStorage.loadForRole(context, it) }
                .filter { (_, settings) -> settings.networkHost.isNotBlank() }
                .distinctBy { (_, settings) -> "${settings.networkHost}:${settings.networkPort}" }
                .map { (role, settings) ->
                    TornerenDetectedPrinter(
                        id = "net:${settings.networkHost}:${settings.networkPort}",
                        name = settings.selectedPrinterName.ifBlank { "Impresora ${role.label}" },
                        connection = TornerenPrinterConnection.NETWORK,
                        detail = "${settings.networkHost}:${settings.networkPort}",
                        inferredPaperWidth = TornerenPaperWidth.MM58
                    )
                }
            printers += savedNetworkCandidates

            if (includeNetworkScan) {
                try {
                    printers += discoverRawNetworkPrinters()
                } catch (e: Exception) {
                    warnings += "Red: ${e.message ?: "sin detecci\u00f3n autom\u00e1tica"}"
                }
            }

            // distinctBy keeps the first entry for each id. The list is then ordered USB,
            // Bluetooth, network, AUTO, and by lowercased name within each type.
            val final = printers
                .distinctBy { it.id }
                .sortedWith(
                    compareBy<TornerenDetectedPrinter> {
                        when (it.connection) {
                            TornerenPrinterConnection.USB -> 0
                            TornerenPrinterConnection.BLUETOOTH -> 1
                            TornerenPrinterConnection.NETWORK -> 2
                            TornerenPrinterConnection.AUTO -> 3
                        }
                    }.thenBy { it.name.lowercase(Locale.getDefault()) }
                )

            writeLog(context, "DETECCION", "Encontradas ${final.size}: ${final.joinToString { "${it.name} [${it.connection.label}]" }}")
            val message = buildString {
                append(
                    if (final.isEmpty()) {
                        "No se detectaron impresoras. Puedes configurar una impresora de red manualmente."
                    } else {
                        "${final.size} impresora(s) detectada(s)."
                    }
                )
                // Warnings are appended after the count, so partial failures are reported even
                // when some printers were found.
                if (warnings.isNotEmpty()) append(" ${warnings.joinToString("")}")
            }
            onResult(final, message)
        }.start()
    }

    /**
     * Sends a test ticket to one role's printer and logs the outcome. If no printer resolves, the
     * failure goes to onResult without a log entry. Any exception from resolving, building or
     * sending is logged and reported with its message.
     */
    fun printTest(
        context: Context,
        businessName: String = "Luxcenit POS",
        role: TornerenPrinterRole = TornerenPrinterRole.CUSTOMER,
        onResult: (Boolean, String) -> Unit
    ) {
        Thread {
            try {
                val settings = TornerenPrinterSettingsStorage.loadForRole(context, role)
                val printer = resolvePrinter(context, settings)
                if (printer == null) {
                    onResult(false, "No hay impresora disponible para ${role.label}.")
                    return@Thread
                }
                val paper = resolvePaperWidth(settings, printer)
                val bytes = buildTestTicket(businessName, paper, printer)
                sendBytes(context, printer, bytes)
                writeLog(context, "PRUEBA ${role.name}", "${printer.name} ${paper.label}")
                onResult(true, "Prueba ${role.label} enviada a ${printer.name}${paper.label}.")
            } catch (ex: Exception) {
                writeLog(context, "PRUEBA ${role.name}", "ERROR ${ex.message}")
                onResult(false, ex.message ?: "No se pudo imprimir la prueba.")
            }
        }.start()
    }

    /**
     * Prints the customer receipt first, then, if kitchenItems is not empty, the kitchen order,
     * each on its own role's printer. A failure on one role is recorded in messages and sets allOk
     * to false, but it does not stop the other role. onResult runs once, after both roles.
     */
    fun printSale(
        context: Context,
        businessName: String,
        orderNumber: Int,
        items: List<TornerenPrintSaleItem>,
        total: Int,
        paymentMethod: String,
        kitchenItems: List<TornerenPrintSaleItem> = items,
        onResult: (Boolean, String) -> Unit
    ) {
        Thread {
            // Pads to at least three digits: 7 becomes "007", and 1234 stays "1234".
            val orderText = orderNumber.toString().padStart(3, '0')
            val messages = mutableListOf<String>()
            var allOk = true

            // Shared by both roles. It catches every exception so printSale continues. buildBytes
            // receives the width resolved for that role's printer, so each ticket is laid out for
            // its own paper.
            fun printRole(role: TornerenPrinterRole, buildBytes: (TornerenPaperWidth) -> ByteArray) {
                try {
                    val settings = TornerenPrinterSettingsStorage.loadForRole(context, role)
                    val printer = resolvePrinter(context, settings)
                        ?: error("sin impresora configurada para ${role.label}")
                    val paper = resolvePaperWidth(settings, printer)
                    val bytes = buildBytes(paper)
                    // Reintenta cuando no se logra establecer la conexión, con espera creciente.
                    var attempt = 0
                    // Only PrinterConnectionNotEstablishedException is retried; sendBluetooth and
                    // sendNetwork throw it when the link cannot be opened. Write errors and USB
                    // errors fail at once.
                    while (true) {
                        attempt++
                        try {
                            sendBytes(context, printer, bytes)
                            break
                        } catch (retryable: PrinterConnectionNotEstablishedException) {
                            // Trace: attempt 1 fails, then sleep 500 ms; attempt 2 fails, then
                            // sleep 1000 ms; attempt 3 fails and the exception reaches the outer
                            // catch.
                            if (attempt >= 3) throw retryable
                            Thread.sleep(attempt * 500L)
                        }
                    }
                    writeLog(context, "${role.name} #$orderText", "${printer.name} ${printer.connection.label} ${paper.label}")
                    messages += "${role.label}${printer.name})"
                } catch (ex: Exception) {
                    allOk = false
                    writeLog(context, "${role.name} #$orderText", "ERROR ${ex.message}")
                    messages += "${role.label}: ERROR (${ex.message ?: "desconocido"})"
                }
            }

            // The customer ticket is always attempted, even when items is empty.
            printRole(TornerenPrinterRole.CUSTOMER) { paper ->
                buildCustomerTicket(businessName, orderNumber, items, total, paymentMethod, paper)
            }
            // kitchenItems defaults to items. Callers pass a filtered list to limit the kitchen
            // ticket, or an empty list to skip it.
            if (kitchenItems.isNotEmpty()) {
                printRole(TornerenPrinterRole.KITCHEN) { paper ->
                    buildKitchenTicket(businessName, orderNumber, kitchenItems, paper)
                }
            }
            onResult(allOk, messages.joinToString(""))
        }.start()
    }


    /**
     * Imprime el comprobante del cierre de caja.
     * Se usa la impresora de comprobante cliente y no se mezcla con comandas de cocina.
     */
    fun printCashClosure(
        context: Context,
        session: CashSession,
        copy: Boolean = false,
        onResult: (Boolean, String) -> Unit
    ) {
        // Runs on the caller's thread before any other work. An open session, or a closure missing
        // the counted, expected or difference amounts, throws IllegalArgumentException and never
        // reaches onResult.
        require(!session.isOpen && session.closedAt != null && session.closingCash != null && session.expectedCash != null && session.difference != null) { "Solo se imprimen cierres registrados con arqueo real." }
        // Movements are also read synchronously. If reading fails, onResult(false) is called on
        // the caller's thread and no thread is started. Missing fields fall back to the session's
        // opening time, 0, "Sin motivo" and "No identificado".
        val movements = try { ProfessionalOperations.cashMovements(context, session.foodTruck, session.id).map { CashClosureCashMovement(it.optLong("time", session.openedAt), it.optInt("amount"), it.optString("reason", "Sin motivo"), it.optString("user", "No identificado")) } } catch (e: Exception) { onResult(false, "Cierre guardado; no se pudieron leer los movimientos para impresión: ${e.message}"); return }
        // The device tag is the first eight characters of the stored device_uuid, uppercased. An
        // absent or blank value yields "LOCAL".
        val device = context.getSharedPreferences("torneren_cloud_license", Context.MODE_PRIVATE).getString("device_uuid", "")?.take(8)?.uppercase(Locale.ROOT)?.ifBlank { "LOCAL" } ?: "LOCAL"
        // Snapshot passed to CashClosureVoucherFormatter. After the require above, the ?:
        // fallbacks only satisfy the non-null types.
        val receipt = CashClosureReceipt(session.id, device, session.foodTruck, session.cashierName, session.closedBy ?: session.cashierName, session.openedAt, session.closedAt ?: 0L, session.openingCash, session.cashSales, session.debitSales, session.creditSales, session.transferSales, session.shiftTotalSales, session.movementNet, session.expectedCash ?: 0, session.closingCash ?: 0, session.difference ?: 0, session.lateClosing, session.closingNote, movements)
        Thread {
            try {
                val settings = TornerenPrinterSettingsStorage.loadForRole(context, TornerenPrinterRole.CUSTOMER)
                val printer = resolvePrinter(context, settings) ?: error("No hay impresora de voucher configurada")
                val width = resolvePaperWidth(settings, printer)
                val out = ByteArrayOutputStream()
                out.write(byteArrayOf()); center(out); bold(out, true); line(out, "LUXCENIT POS"); bold(out, false); left(out)
                // The formatter receives the printer's column count and the copy flag. Each line
                // it returns is written as one printed line.
                CashClosureVoucherFormatter.lines(receipt, width.columns, copy).forEach { line(out, it) }
                feed(out, 4); cut(out)
                val bytes = out.toByteArray()
                sendBytes(context, printer, bytes)
                writeLog(context, "CIERRE CC-${session.id}", "Enviado a ${printer.name}${width.label}")
                onResult(true, "Voucher de cierre CC-${session.id} enviado a ${printer.name}")
            } catch (e: Exception) {
                writeLog(context, "CIERRE CC-${session.id}", "ERROR ${e.message}")
                // A print failure leaves the session as it is; the message only reports the
                // voucher as pending.
                onResult(false, "Cierre registrado; impresión pendiente: ${e.message ?: "sin impresora"}")
            }
        }.start()
    }

    /**
     * Prints one kitchen group synchronously on the calling thread and lets failures propagate,
     * with no retry and no callback. The printer is built straight from settings without
     * detection. So selectedPrinterId must have the form detection produces for that connection
     * type, such as "usb:<deviceId>" or "net:<host>:<port>". When settings say AUTO, the paper
     * width falls back to 58 mm.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun printKitchenGroup(
        context: Context,
        businessName: String,
        orderNumber: Int,
        groupName: String,
        items: List<TornerenPrintSaleItem>,
        settings: TornerenPrinterSettings
    ) {
        ProfessionalAccess.requireEnabled(context, TornerenModule.KITCHEN_PRINTERS)
        // sendBytes cannot route AUTO, so it is rejected here with IllegalArgumentException.
        require(settings.connection != TornerenPrinterConnection.AUTO)
        check(settings.selectedPrinterId.isNotBlank()) { "Selecciona una impresora para $groupName." }
        val id = settings.selectedPrinterId
        val name = settings.selectedPrinterName.ifBlank { groupName }
        val connection = settings.connection
        val inferredPaperWidth = TornerenPaperWidth.MM58
        val printer = TornerenDetectedPrinter(id, name, connection, inferredPaperWidth = inferredPaperWidth)
        val paper = resolvePaperWidth(settings, printer)
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf()); center(out); bold(out,true); line(out, businessName); line(out, groupName)
        size(out,1,1); line(out, "PEDIDO #${orderNumber.toString().padStart(3,'0')}"); size(out,0,0); bold(out,false)
        line(out, SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("","")).format(Date())); line(out, separator(paper.columns)); left(out)
        // Items are listed as quantity and name only, without prices.
        items.forEach { line(out, "${it.quantity}${it.name}") }
        feed(out,5); cut(out)
        val bytes = out.toByteArray()
        sendBytes(context, printer, bytes)
        writeLog(context, "COCINA #$orderNumber", "Enviado a $groupName / ${printer.name}")
    }

    fun readLog(context: Context): String {
        val file = File(context.filesDir, LOG_FILE_NAME)
        // A missing file yields a fixed Spanish message instead of an exception.
        return if (file.exists()) file.readText() else "Sin registros de impresora."
    }

    fun clearLog(context: Context) {
        val file = File(context.filesDir, LOG_FILE_NAME)
        // Truncates the file to empty rather than deleting it; readLog then returns an empty
        // string.
        if (file.exists()) file.writeText("")
    }

    /**
     * Lists only bonded (already paired) devices; no discovery scan runs. Without the connect
     * permission it asks for it, which only works when context is an Activity on Android 12+, and
     * returns nothing for this pass. A later detection, after the user grants the permission, can
     * list the devices.
     */
    @SuppressLint("MissingPermission")
    private fun detectBluetooth(context: Context): List<TornerenDetectedPrinter> {
        if (!hasBluetoothConnectPermission(context)) {
            requestBluetoothPermissions(context)
            return emptyList()
        }
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // Each device's id is its address, which sendBluetooth later matches against the bonded
        // devices.
        val all = adapter.bondedDevices.map { device ->
            val name = safeBluetoothName(context, device)
            TornerenDetectedPrinter(
                id = "${device.address}",
                name = name,
                connection = TornerenPrinterConnection.BLUETOOTH,
                detail = "Bluetooth · ${device.address}",
                inferredPaperWidth = inferPaperWidth(name)
            )
        }
        // Si el nombre no ayuda, igual conviene mostrar todos los enlazados en lugar de ocultar
        // una impresora genérica.
        val likely = all.filter { isLikelyPrinterName(it.name) }
        return likely.ifEmpty { all }
    }

    /**
     * Keeps any device that has a bulk OUT endpoint, printer-class or not, with the id
     * "usb:<deviceId>". Android does not keep deviceId across a replug, so a saved USB selection
     * stops matching in resolvePrinter after the cable is reconnected.
     */
    private fun detectUsb(context: Context): List<TornerenDetectedPrinter> {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return manager.deviceList.values.mapNotNull { device ->
            findUsbPrinterInterface(device) ?: return@mapNotNull null
            val name = buildUsbName(device)
            TornerenDetectedPrinter(
                id = "usb:${device.deviceId}",
                name = name,
                connection = TornerenPrinterConnection.USB,
                detail = "${device.vendorId} / PID ${device.productId}",
                inferredPaperWidth = inferPaperWidth(name)
            )
        }
    }

    /**
     * Probes hosts 1 to 254 of the device's /24 prefix on TCP 9100, using 40 worker threads and a
     * 130 ms connect timeout per host. For connects alone this means about 7 rounds of 130 ms when
     * hosts stay silent. Returns an empty list when no site-local IPv4 address exists.
     */
    private fun discoverRawNetworkPrinters(): List<TornerenDetectedPrinter> {
        val prefix = localIpv4Prefix() ?: return emptyList()
        val found = ConcurrentLinkedQueue<TornerenDetectedPrinter>()
        val pool = Executors.newFixedThreadPool(40)
        for (host in 1..254) {
            val ip = "$prefix.$host"
            pool.submit { probeRawPrinter(ip, found) }
        }
        pool.shutdown()
        // Waits at most 5 s. shutdown does not cancel queued probes, so the returned list is a
        // snapshot of the hosts that have answered by then.
        pool.awaitTermination(5, TimeUnit.SECONDS)
        return found.toList()
    }

    /**
     * Any host that accepts a TCP connection on 9100 is reported as a 58 mm network printer.
     * Nothing is sent or read to confirm that it speaks ESC/POS.
     */
    private fun probeRawPrinter(host: String, found: ConcurrentLinkedQueue<TornerenDetectedPrinter>) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, 9100), 130)
                if (socket.isConnected) {
                    found += TornerenDetectedPrinter(
                        id = "net:$host:9100",
                        name = "Impresora de red $host",
                        connection = TornerenPrinterConnection.NETWORK,
                        detail = "$host:9100 · RAW/ESC-POS",
                        inferredPaperWidth = TornerenPaperWidth.MM58
                    )
                }
            }
        } catch (_: Exception) {
            // Host sin servicio en el puerto 9100.
        }
    }

    private fun localIpv4Prefix(): String? {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        for (network in Collections.list(interfaces)) {
            if (!network.isUp || network.isLoopback) continue
            for (address in Collections.list(network.inetAddresses)) {
                if (address is Inet4Address && address.isSiteLocalAddress) {
                    address.hostAddress
                        ?.split(*charArrayOf('.'))
                        ?.takeIf { it.size == 4 }
                        ?.take(3)
                        ?.joinToString(".")
                        ?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Re-detects USB and Bluetooth devices on every print and adds the configured network host, so
     * a device that has disappeared since setup is not returned. A selected id must match a
     * currently detected entry and the configured connection (any connection when AUTO). With no
     * selection, it takes the first candidate of the allowed type whose name looks like a printer,
     * else the first candidate, in USB, Bluetooth, network order.
     */
    private fun resolvePrinter(context: Context, settings: TornerenPrinterSettings): TornerenDetectedPrinter? {
        val detected = buildList {
            // runCatching keeps one failing source from hiding the other. Calling detectBluetooth
            // here can also trigger a permission request.
            runCatching { addAll(detectUsb(context)) }
            runCatching { addAll(detectBluetooth(context)) }
            if (settings.networkHost.isNotBlank()) {
                add(TornerenDetectedPrinter(
                    id = "net:${settings.networkHost}:${settings.networkPort}",
                    name = settings.selectedPrinterName.ifBlank { "Impresora de red" },
                    connection = TornerenPrinterConnection.NETWORK,
                    detail = "${settings.networkHost}:${settings.networkPort}",
                    inferredPaperWidth = TornerenPaperWidth.MM58
                ))
            }
        }
        detected.firstOrNull { it.id == settings.selectedPrinterId }?.let {
            if (settings.connection == TornerenPrinterConnection.AUTO || settings.connection == it.connection) return it
        }
        if (settings.selectedPrinterId.isNotBlank()) {
            // Con selección explícita no se reemplaza por otro equipo; sin ella disponible no hay impresora.
            return null
        }
        val candidates = detected.filter { settings.connection == TornerenPrinterConnection.AUTO || it.connection == settings.connection }
        return candidates.firstOrNull { isLikelyPrinterName(it.name) } ?: candidates.firstOrNull()
    }

    /**
     * An explicit width in settings wins. AUTO uses the width inferred from the detected printer.
     */
    private fun resolvePaperWidth(settings: TornerenPrinterSettings, printer: TornerenDetectedPrinter): TornerenPaperWidth =
        if (settings.paperWidth == TornerenPaperWidth.AUTO) printer.inferredPaperWidth else settings.paperWidth


    /**
     * Synchronized on the object, so sends from different print threads run one after another
     * across all printers and connection types. Network output is refused when
     * LocalNetworkAccess.allowed returns false, and AUTO always throws.
     */
    @Synchronized
    private fun sendBytes(context: Context, printer: TornerenDetectedPrinter, bytes: ByteArray) {
        when (printer.connection) {
            TornerenPrinterConnection.USB -> sendUsb(context, printer, bytes)
            TornerenPrinterConnection.BLUETOOTH -> sendBluetooth(context, printer, bytes)
            TornerenPrinterConnection.NETWORK -> {
                if (!LocalNetworkAccess.allowed(context)) error("Autoriza el acceso a la red local y vuelve a probar")
                sendNetwork(printer, bytes)
            }
            TornerenPrinterConnection.AUTO -> error("Tipo de conexión no resuelto")
        }
    }

    /**
     * Opens an RFCOMM socket to the bonded device whose address matches the printer id, trying
     * secure first and then insecure. If both fail, it throws
     * PrinterConnectionNotEstablishedException with the last error, so printSale can retry. Data
     * goes out in 256-byte chunks with 25 ms pauses between them: 600 bytes are sent as 256, 256
     * and 88, with two pauses.
     */
    @SuppressLint("MissingPermission")
    private fun sendBluetooth(context: Context, printer: TornerenDetectedPrinter, bytes: ByteArray) {
        if (!hasBluetoothConnectPermission(context)) {
            requestBluetoothPermissions(context)
            error("Autoriza 'Dispositivos cercanos' y vuelve a probar.")
        }
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: error("Este equipo no tiene Bluetooth disponible.")
        if (!adapter.isEnabled) error("Activa Bluetooth y vuelve a probar.")
        val address = printer.id.removePrefix("")
        val device = adapter.bondedDevices.firstOrNull { it.address == address }
            ?: error("La impresora Bluetooth ya no est\u00e1 emparejada.")

        // A running discovery can slow or break RFCOMM connects, so discovery is cancelled when
        // allowed. On Android 12+ that needs BLUETOOTH_SCAN; without it the step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            runCatching { adapter.cancelDiscovery() }
        }

        var socket: BluetoothSocket? = null
        var connected = false
        var lastError: Exception? = null
        // Se intenta primero la conexión RFCOMM segura y luego la insegura.
        for (useSecure in listOf(true, false)) {
            try {
                // Cleared first, so a socket left from a failed secure attempt is not taken for
                // the open one after the loop.
                socket = null
                socket = if (useSecure) device.createRfcommSocketToServiceRecord(sppUuid)
                         else device.createInsecureRfcommSocketToServiceRecord(sppUuid)
                socket.connect()
                connected = true
                break
            } catch (ex: Exception) {
                lastError = ex
                runCatching { socket?.close() }
            }
        }
        if (!connected) {
            throw PrinterConnectionNotEstablishedException("No se pudo establecer conexión Bluetooth con ${printer.name}: ${lastError?.message ?: "sin respuesta"}", lastError)
        }
        // Non-null here, because connected is only set after socket.connect has succeeded.
        val openSocket = requireNotNull(socket)
        try {
            val stream = openSocket.outputStream
            var offset = 0
            while (offset < bytes.size) {
                val length = min(256, bytes.size - offset)
                stream.write(bytes, offset, length)
                offset += length
                if (offset < bytes.size) Thread.sleep(25)
            }
            stream.flush()
            // Pausa antes de cerrar el socket.
            Thread.sleep(350)
        } finally {
            runCatching { openSocket.close() }
        }
    }

    /**
     * Finds the attached device by the number in "usb:<deviceId>". Without permission it shows the
     * system permission dialog and throws, so the user must retry after granting. With permission
     * it force-claims the chosen interface and sends bulk transfers of up to 4096 bytes, each with
     * a 4 s timeout. A 10000-byte ticket goes out as 4096, 4096 and 1808. The interface is always
     * released and the connection closed.
     */
    private fun sendUsb(context: Context, printer: TornerenDetectedPrinter, bytes: ByteArray) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val id = printer.id.removePrefix("usb:").toIntOrNull() ?: error("Identificador USB inv\u00e1lido.")
        val device = manager.deviceList.values.firstOrNull { it.deviceId == id } ?: error("La impresora USB fue desconectada.")
        if (!manager.hasPermission(device)) {
            val permissionIntent = PendingIntent.getBroadcast(
                context,
                device.deviceId,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE
            )
            manager.requestPermission(device, permissionIntent)
            error("Android solicit\u00f3 permiso para la impresora USB. Autor\u00edzalo y pulsa Probar nuevamente.")
        }
        val target = findUsbPrinterInterface(device) ?: error("El dispositivo USB no expone una salida de impresi\u00f3n compatible.")
        val connection = manager.openDevice(device) ?: error("No se pudo abrir la impresora USB.")
        try {
            if (!connection.claimInterface(target.first, true)) error("No se pudo tomar control de la interfaz USB de impresi\u00f3n.")
            var offset = 0
            while (offset < bytes.size) {
                val length = min(4096, bytes.size - offset)
                val chunk = bytes.copyOfRange(offset, offset + length)
                val sent = connection.bulkTransfer(target.second, chunk, chunk.size, 4000)
                // A zero or negative return (failure or timeout) aborts the rest of the ticket.
                if (sent <= 0) error("La impresora USB dej\u00f3 de responder.")
                offset += length
            }
        } finally {
            runCatching { connection.releaseInterface(target.first) }
            runCatching { connection.close() }
        }
    }

    private fun sendNetwork(printer: TornerenDetectedPrinter, bytes: ByteArray) {
        val payload = printer.id.removePrefix("net:")
        val parts = payload.split(*charArrayOf(':'))
        val host = parts.getOrNull(0).orEmpty()
        val port = parts.getOrNull(1)?.toIntOrNull() ?: 9100
        if (host.isBlank()) error("Falta la direcci\u00f3n IP de la impresora.")
        Socket().use { socket ->
            try {
                socket.connect(InetSocketAddress(host, port), 3000)
            } catch (ex: IOException) {
                throw PrinterConnectionNotEstablishedException("No se pudo conectar a $host:$port: ${ex.message}", ex)
            }
            socket.soTimeout = 4000
            socket.getOutputStream().use { it.write(bytes); it.flush() }
        }
    }

    /**
     * Walks every interface and endpoint looking for bulk OUT endpoints. The first one on a
     * printer-class interface is returned immediately.
     */
    private fun findUsbPrinterInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        // Si ninguna interfaz es de clase impresora, se usa la primera salida bulk como respaldo.
        var fallback: Pair<UsbInterface, UsbEndpoint>? = null
        for (index in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(index)
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                if (endpoint.direction == UsbConstants.USB_DIR_OUT && endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    val pair = usbInterface to endpoint
                    if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return pair
                    if (fallback == null) fallback = pair
                }
            }
        }
        return fallback
    }

    /**
     * Each name is read inside runCatching and may be null. When both are missing, the name falls
     * back to the numeric vendor and product ids, for example "Impresora USB 1155:22339".
     */
    private fun buildUsbName(device: UsbDevice): String {
        val manufacturer = runCatching { device.manufacturerName }.getOrNull()
        val product = runCatching { device.productName }.getOrNull()
        return listOfNotNull(manufacturer, product).joinToString(" ").trim().ifBlank { "Impresora USB ${device.vendorId}:${device.productId}" }
    }

    /**
     * Without the connect permission, every device gets the same generic name instead of calling
     * device.name.
     */
    @SuppressLint("MissingPermission")
    private fun safeBluetoothName(context: Context, device: BluetoothDevice): String {
        if (!hasBluetoothConnectPermission(context)) return "Dispositivo Bluetooth"
        return runCatching { device.name }.getOrNull().orEmpty().ifBlank { "Dispositivo Bluetooth" }
    }

    /**
     * Always true below Android 12, where BLUETOOTH_CONNECT does not exist as a runtime
     * permission.
     */
    private fun hasBluetoothConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Requests only when context is an Activity on Android 12+. Elsewhere it does nothing, and the
     * caller's empty result or error is the only signal. The answer arrives in the Activity's
     * permission callback with request code 1001.
     */
    private fun requestBluetoothPermissions(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context is Activity) {
            val permissions = mutableListOf<String>()
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions += Manifest.permission.BLUETOOTH_CONNECT
            }
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions += Manifest.permission.BLUETOOTH_SCAN
            }
            if (permissions.isNotEmpty()) ActivityCompat.requestPermissions(context, permissions.toTypedArray(), 1001)
        }
    }

    /**
     * Chooses MM80 or MM58 from keywords in the lowercased name. A name that matches neither list
     * gets MM58.
     */
    private fun inferPaperWidth(name: String): TornerenPaperWidth {
        val text = name.lowercase(Locale.getDefault())
        if (listOf("", "", "", "", "", "", "").any { text.contains(it) }) return TornerenPaperWidth.MM80
        if (listOf("", "", "", "", "", "", "", "", "").any { text.contains(it) }) return TornerenPaperWidth.MM58
        return TornerenPaperWidth.MM58
    }

    /**
     * Substring test on the lowercased name, so short tokens such as "58" or "80" match any name
     * that contains those digits.
     */
    private fun isLikelyPrinterName(name: String): Boolean {
        val text = name.lowercase(Locale.getDefault())
        return listOf("printer", "impresora", "pos", "thermal", "termica", "térmica", "xprinter", "", "", "", "", "58", "80").any { text.contains(it) }
    }


    /**
     * Prints the business name large and centred, then the connection, width and printer name. The
     * separator is exactly paperWidth.columns dashes, so a wrapped or short separator shows that
     * the chosen width does not match the paper.
     */
    private fun buildTestTicket(businessName: String, paperWidth: TornerenPaperWidth, printer: TornerenDetectedPrinter): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        out.write(byteArrayOf())
        center(out); bold(out, true); size(out, 1, 1)
        line(out, businessName.uppercase(Locale.getDefault()))
        size(out, 0, 0); bold(out, false)
        line(out, "TORNEREN POS · PRUEBA DE IMPRESION")
        line(out, separator(paperWidth.columns))
        left(out)
        line(out, "Conexion: ${printer.connection.label}")
        line(out, "Papel: ${paperWidth.label}")
        line(out, "Impresora: ${printer.name}")
        line(out, "Caracteres: 1234567890 ABC abc")
        line(out, "")
        line(out, separator(paperWidth.columns))
        line(out, "Si este texto se ve completo, la")
        line(out, "configuracion esta lista.")
        feed(out, 4); cut(out)
        return out.toByteArray()
    }

    /**
     * Lays out one line per item, with the name on the left and the line amount on the right. The
     * total is taken from the caller, not summed from the items.
     */
    private fun buildCustomerTicket(
        businessName: String,
        orderNumber: Int,
        items: List<TornerenPrintSaleItem>,
        total: Int,
        paymentMethod: String,
        paperWidth: TornerenPaperWidth
    ): ByteArray {
        val cols = paperWidth.columns
        val order = orderNumber.toString().padStart(3, '0')
        val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("", "")).format(Date())
        val out = ByteArrayOutputStream()

        out.write(byteArrayOf())
        out.write(byteArrayOf())
        center(out); bold(out, true); size(out, 1, 1); line(out, businessName.uppercase(Locale.getDefault())); size(out, 0, 0)
        line(out, "COMPROBANTE DE ATENCION"); bold(out, false)
        line(out, date); line(out, separator(cols))
        bold(out, true); size(out, 1, 1); line(out, "PEDIDO #$order"); size(out, 0, 0); bold(out, false)
        line(out, separator(cols))

        left(out)
        items.forEach { item ->
            val name = "${item.quantity}${item.name}"
            // Int multiplication before formatting, for example 2 × 3500 = 7000.
            val amount = formatClp(item.quantity * item.unitPrice)
            line(out, fitTwoColumns(name, amount, cols))
        }
        line(out, separator(cols))
        bold(out, true); line(out, fitTwoColumns("TOTAL", formatClp(total), cols)); bold(out, false)
        line(out, "Pago: $paymentMethod")
        center(out)
        line(out, "Conserva tu N\u00b0 de pedido")
        line(out, "Comprobante no tributario")
        feed(out, 4)
        cut(out)
        return out.toByteArray()
    }

    /**
     * Leaves out prices. Each item is printed bold, and the order number is repeated at the
     * bottom.
     */
    private fun buildKitchenTicket(
        businessName: String,
        orderNumber: Int,
        items: List<TornerenPrintSaleItem>,
        paperWidth: TornerenPaperWidth
    ): ByteArray {
        val cols = paperWidth.columns
        val order = orderNumber.toString().padStart(3, '0')
        val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("", "")).format(Date())
        val out = ByteArrayOutputStream()

        out.write(byteArrayOf())
        out.write(byteArrayOf())
        center(out); bold(out, true); line(out, businessName.uppercase(Locale.getDefault())); line(out, "COMANDA / PREPARACION"); size(out, 1, 1)
        line(out, "PEDIDO #$order"); size(out, 0, 0); bold(out, false); line(out, date)
        line(out, separator(cols)); left(out)
        items.forEach { item ->
            bold(out, true)
            line(out, "${item.quantity}${item.name}")
            bold(out, false)
        }
        line(out, separator(cols))
        center(out)
        bold(out, true)
        line(out, "PEDIDO $order")
        bold(out, false)
        feed(out, 5)
        cut(out)
        return out.toByteArray()
    }

    private fun line(out: ByteArrayOutputStream, text: String) {
        // Newlines become spaces, so one call always produces exactly one printed line, ended by
        // LF (0x0A).
        out.write(text.replace('\n', ' ').toByteArray(cp850))
        out.write(0x0A)
    }

    private fun separator(columns: Int) = "-".repeat(columns)

    /**
     * Fits left and right text into a line of exactly the column count. The right text is capped
     * at half the columns, and the left text is cut when it would leave no space. Example with 32
     * columns: a 26-character name and "7000" give leftMax 27, so the name is kept with a gap of
     * 2. A 30-character name is cut to 26 characters.
     */
    private fun fitTwoColumns(left: String, right: String, columns: Int): String {
        val safeRight = right.take(columns / 2)
        val leftMax = (columns - safeRight.length - 1).coerceAtLeast(1)
        val safeLeft = if (left.length <= leftMax) left else left.take((leftMax - 1).coerceAtLeast(1)) + ""
        val gap = (columns - safeLeft.length - safeRight.length).coerceAtLeast(1)
        return safeLeft + " ".repeat(gap) + safeRight
    }

    /**
     * Formats the amount as currency and strips a ",00" decimal suffix if the format adds one.
     */
    private fun formatClp(value: Int): String =
        NumberFormat.getCurrencyInstance(Locale("", "")).format(value).replace(",00", "")



    private fun center(out: ByteArrayOutputStream) {
        out.write(byteArrayOf())
    }

    private fun left(out: ByteArrayOutputStream) {
        out.write(byteArrayOf())
    }

    private fun bold(out: ByteArrayOutputStream, enabled: Boolean) {
        out.write(byteArrayOf())
    }

    /**
     * ESC/POS GS ! takes the width multiplier in the high nibble and the height multiplier in the
     * low nibble. size(1, 1) writes 0x11, which is double width and height; size(0, 0) restores
     * normal size. Values are clamped to 0..7.
     */
    private fun size(out: ByteArrayOutputStream, width: Int, height: Int) {
        val w = width.coerceIn(0, 7)
        val h = height.coerceIn(0, 7)
        out.write(byteArrayOf(0x1D, 0x21, ((w shl 4) or h).toByte()))
    }

    private fun feed(out: ByteArrayOutputStream, lines: Int) {
        // Negative counts write nothing.
        repeat(lines.coerceAtLeast(0)) { out.write(0x0A) }
    }

    private fun cut(out: ByteArrayOutputStream) {
        out.write(byteArrayOf())
    }

    /**
     * Appends one timestamped line per call. Any exception is swallowed, so a logging failure
     * never fails a print.
     */
    private fun writeLog(context: Context, type: String, message: String) {
        try {
            val stamp = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("", "")).format(Date())
            FileWriter(File(context.filesDir, LOG_FILE_NAME), true).use {
                it.append("[$stamp] $type$message\n")
            }
        } catch (_: Exception) {
        }
    }
}
