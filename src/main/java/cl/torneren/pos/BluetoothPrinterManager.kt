/*
 * Prints test slips and kitchen order tickets on a paired Bluetooth printer and keeps an appended
 * diagnostic log of each step. The public printTest and printOrder first check runtime Bluetooth
 * permissions on the calling thread. On a new thread they then find the bonded printer by name,
 * open a socket through connectPrinter's chain of fallbacks, write the ticket text and report back
 * through onResult. writeLog appends one block per stage to a file in the app's private files
 * directory, which getLogFile, readLog and clearLog expose to callers. The object holds no mutable
 * state, and each print call opens and closes its own socket.
 */
package cl.torneren.pos

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Singleton, so the printer name, UUID and log file name are shared by every caller; there is no
 * connection pooling and no locking, so two print calls running at once each open their own socket
 * to the same printer.
 */
object BluetoothPrinterManager {
    /**
     * Service UUID passed to both record-based socket factories in connectPrinter; the third
     * fallback uses a fixed channel instead.
     */
    private val printerUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Matched as a case-insensitive substring of bonded device names, and also written into every
     * log entry.
     */
    private const val PRINTER_NAME = "Printer001-f9e1"
    private const val LOG_FILE_NAME = "torneren_printer_log.txt"
    /**
     * Below Android 12 (API 31) the runtime permission does not exist, so the check passes
     * unconditionally.
     */
    private fun hasBluetoothConnectPermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBluetoothScanPermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBluetoothPermissions(context: Context): Boolean {
        return hasBluetoothConnectPermission(context) && hasBluetoothScanPermission(context)
    }

    /**
     * Returns true only when printing may proceed now. On Android 12+ with missing permissions it
     * fires the system request and immediately reports failure through onResult without waiting
     * for the user's answer, so the user must tap print again after granting.
     */
    private fun requestBluetoothPermissions(context: Context, onResult: (Boolean, String) -> Unit): Boolean {
        if (hasBluetoothPermissions(context)) return true
        val missing = mutableListOf<String>()
        if (!hasBluetoothConnectPermission(context)) missing.add("BLUETOOTH_CONNECT")
        if (!hasBluetoothScanPermission(context)) missing.add("BLUETOOTH_SCAN")
        // Logged with orderNumber null, so the entry carries no PEDIDO line.
        writeLog(context, type = "SISTEMA", orderNumber = null, stage = "PERMISOS_BLUETOOTH", method = "ANDROID_RUNTIME_PERMISSION", result = "ERROR", message = "Permisos faltantes: ${missing.joinToString(", ")}")
        // requestPermissions needs an Activity; a plain Context falls through to the next branch,
        // which only reports the error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context is Activity) {
            val androidMissing = mutableListOf<String>()
            if (!hasBluetoothConnectPermission(context)) androidMissing.add(Manifest.permission.BLUETOOTH_CONNECT)
            if (!hasBluetoothScanPermission(context)) androidMissing.add(Manifest.permission.BLUETOOTH_SCAN)
            ActivityCompat.requestPermissions(context, androidMissing.toTypedArray(), 1001)
            onResult(false, "Faltaban permisos Bluetooth de Android. Autoriza 'Dispositivos cercanos' y vuelve a intentar.")
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            onResult(false, "No se pudo solicitar el permiso Bluetooth porque el contexto no es una Activity.")
            return false
        }
        return true
    }

    /**
     * Lists all bonded devices in the log, then returns the first whose name contains PRINTER_NAME
     * ignoring case; devices with a null name never match, and only already-paired devices are
     * considered, with no discovery scan.
     */
    @SuppressLint("MissingPermission")
    private fun findPrinter(context: Context, adapter: BluetoothAdapter, type: String, orderNumber: Int?): BluetoothDevice? {
        val paired = adapter.bondedDevices
        writeLog(context, type, orderNumber, "BUSQUEDA_IMPRESORA", "BONDED_DEVICES", "INFO", "Emparejados: ${paired.joinToString(", ") { it.name ?: "SIN_NOMBRE" }}")
        val printer = adapter.bondedDevices.firstOrNull { it.name?.contains(PRINTER_NAME, ignoreCase = true) == true }
        // Success entries carry an empty RESULTADO; only a miss is marked ERROR.
        writeLog(context, type, orderNumber, "BUSQUEDA_IMPRESORA", "NOMBRE", if (printer == null) "ERROR" else "", if (printer == null) "No se encontro $PRINTER_NAME" else "Impresora encontrada: ${printer.name}")
        return printer
    }

    /**
     * Tries secure RFCOMM, then insecure RFCOMM, then channel 1 via reflection, returning the
     * first socket that connects plus a label that callers reuse as the log METODO. Each failed
     * attempt closes its socket and is logged; if all three fail it throws, which the callers'
     * catch blocks turn into an onResult failure.
     */
    @SuppressLint("MissingPermission")
    private fun connectPrinter(context: Context, adapter: BluetoothAdapter, printer: BluetoothDevice, type: String, orderNumber: Int?): Pair<BluetoothSocket, String> {
        // BLUETOOTH_SCAN ya fue verificado por requestBluetoothPermissions antes de
        // llegar aquí.
        if (hasBluetoothScanPermission(context)) {
            // Discovery is cancelled first because an ongoing scan slows down or disturbs
            // connect().
            adapter.cancelDiscovery()
        } else {
            writeLog(context, type, orderNumber, "CANCEL_DISCOVERY", "BLUETOOTH_SCAN", "ERROR", "No se ejecuto cancelDiscovery porque falta BLUETOOTH_SCAN")
        }

        // Shared across the three attempts so each catch can close whatever the failed attempt
        // created.
        var socket: BluetoothSocket? = null
        try {
            writeLog(context, type, orderNumber, "CONEXION", "SECURE_SPP", "INFO", "Intentando conexion segura")
            socket = printer.createRfcommSocketToServiceRecord(printerUuid)
            socket.connect()
            writeLog(context, type, orderNumber, "CONEXION", "SECURE_SPP", "", "Conexion segura establecida")
            return Pair(socket, "SECURE_SPP")
        } catch (secureError: Exception) {
            runCatching { socket?.close() }
            writeLog(context, type, orderNumber, "CONEXION", "SECURE_SPP", "ERROR", secureError.message ?: "Error desconocido", secureError)
        }

        try {
            writeLog(context, type, orderNumber, "CONEXION", "INSECURE_SPP", "INFO", "Intentando conexion insegura")
            socket = printer.createInsecureRfcommSocketToServiceRecord(printerUuid)
            socket.connect()
            writeLog(context, type, orderNumber, "CONEXION", "INSECURE_SPP", "", "Conexion insegura establecida")
            return Pair(socket, "INSECURE_SPP")
        } catch (insecureError: Exception) {
            runCatching { socket?.close() }
            writeLog(context, type, orderNumber, "CONEXION", "INSECURE_SPP", "ERROR", insecureError.message ?: "Error desconocido", insecureError)
        }

        // createRfcommSocket(int) is looked up by reflection; if the method is missing, getMethod
        // throws and is caught like a connection failure.
        try {
            writeLog(context, type, orderNumber, "CONEXION", "RFCOMM_CHANNEL_1", "INFO", "Intentando canal RFCOMM 1")
            val method = printer.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            socket = method.invoke(printer, 1) as BluetoothSocket
            socket.connect()
            writeLog(context, type, orderNumber, "CONEXION", "RFCOMM_CHANNEL_1", "", "Conexion por canal 1 establecida")
            return Pair(socket, "RFCOMM_CHANNEL_1")
        } catch (channelError: Exception) {
            runCatching { socket?.close() }
            writeLog(context, type, orderNumber, "CONEXION", "RFCOMM_CHANNEL_1", "ERROR", channelError.message ?: "Error desconocido", channelError)
        }

        throw IllegalStateException("No fue posible conectar con la impresora por ningun metodo")
    }

    private fun initializePrinter(output: java.io.OutputStream) {
        output.write(byteArrayOf())
    }

    private fun alignLeft(output: java.io.OutputStream) {
        output.write(byteArrayOf())
    }

    private fun alignCenter(output: java.io.OutputStream) {
        output.write(byteArrayOf())
    }

    private fun normalText(output: java.io.OutputStream) {
        output.write(byteArrayOf())
    }

    private fun doubleText(output: java.io.OutputStream) {
        output.write(byteArrayOf())
    }

    /**
     * Encodes with US-ASCII, where characters outside ASCII become '?'; for example an uppercased
     * "ÑANDÚ" prints as "?AND?".
     */
    private fun writeAscii(output: java.io.OutputStream, text: String) {
        output.write(text.toByteArray(Charsets.US_ASCII))
    }

    /**
     * Appends one multi-line block per event. The file is opened in append mode on each call, so
     * the log grows until clearLog deletes it. Any I/O or formatting error is swallowed so that
     * logging can never abort a print.
     */
    private fun writeLog(
        context: Context,
        type: String,
        orderNumber: Int?,
        stage: String,
        method: String,
        result: String,
        message: String,
        exception: Exception? = null
    ) {
        try {
            // Uses device-local time and default locale; a new formatter is built each call
            // because SimpleDateFormat is not thread-safe and the print threads may log
            // concurrently.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val logFile = File(context.filesDir, LOG_FILE_NAME)
            val text = buildString {
                appendLine(timestamp)
                appendLine("TIPO: $type")
                // Pads to at least three digits: 7 becomes "#007", while 1234 stays "#1234".
                if (orderNumber != null) appendLine("PEDIDO: #${orderNumber.toString().padStart(3, '0')}")
                appendLine("IMPRESORA: $PRINTER_NAME")
                appendLine("ETAPA: $stage")
                appendLine("METODO: $method")
                appendLine("RESULTADO: $result")
                appendLine("MENSAJE: $message")
                if (exception != null) {
                    appendLine("EXCEPCION: ${exception::class.java.simpleName}")
                }
                appendLine("ANDROID: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                appendLine("DISPOSITIVO: ${Build.MANUFACTURER} ${Build.MODEL}")
                append("")
            }
            FileWriter(logFile, true).use { it.append(text) }
        } catch (_: Exception) {
            // Si no se puede escribir el log, la app no debe caerse por eso.
        }
    }

    /**
     * Same path writeLog appends to; the file may not exist yet.
     */
    fun getLogFile(context: Context): File {
        return File(context.filesDir, LOG_FILE_NAME)
    }

    /**
     * Never throws: returns the log text, a fixed notice when no log exists yet, or an error
     * message.
     */
    fun readLog(context: Context): String {
        return try {
            val logFile = getLogFile(context)
            if (logFile.exists()) logFile.readText() else "Aun no existen registros de impresion."
        } catch (e: Exception) {
            "No se pudo leer el registro: ${e.message ?: "error desconocido"}"
        }
    }

    /**
     * Returns true when the file is absent or deleted, false when delete fails or throws.
     */
    fun clearLog(context: Context): Boolean {
        return try {
            val logFile = getLogFile(context)
            if (logFile.exists()) logFile.delete() else true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * All outcomes, including early exits, reach onResult exactly once, but from the worker thread
     * for everything after the permission check, so UI callers must switch to the main thread
     * themselves.
     */
    @SuppressLint("MissingPermission")
    fun printTest(context: Context, onResult: (Boolean, String) -> Unit) {
        // The permission check runs on the caller's thread because requestPermissions needs the
        // Activity; on failure onResult has already been called.
        if (!requestBluetoothPermissions(context, onResult)) return

        Thread {
            var socket: BluetoothSocket? = null
            var outputStream: java.io.OutputStream? = null
            // Stays "NO_CONECTADO" until a socket connects, so errors before that point are logged
            // with this method label.
            var connectionMethod = "NO_CONECTADO"

            try {
                writeLog(context, "PRUEBA", null, "INICIO", "PRINT_TEST", "INFO", "Inicio de prueba de impresion")
                // A null adapter means the device has no Bluetooth hardware.
                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    writeLog(context, "PRUEBA", null, "BLUETOOTH", "ADAPTER", "ERROR", "Bluetooth no disponible")
                    onResult(false, "Bluetooth no disponible")
                    return@Thread
                }
                if (!adapter.isEnabled) {
                    writeLog(context, "PRUEBA", null, "BLUETOOTH", "ADAPTER", "ERROR", "Bluetooth desactivado")
                    onResult(false, "Bluetooth esta desactivado")
                    return@Thread
                }

                val printer = findPrinter(context, adapter, "PRUEBA", null)
                if (printer == null) {
                    onResult(false, "No se encontro la impresora $PRINTER_NAME")
                    return@Thread
                }

                // Throws IllegalStateException when no method connects, jumping to the catch with
                // the socket still null.
                val connection = connectPrinter(context, adapter, printer, "PRUEBA", null)
                socket = connection.first
                connectionMethod = connection.second
                outputStream = socket.outputStream

                writeLog(context, "PRUEBA", null, "ENVIO_ESC_POS", connectionMethod, "INFO", "Enviando prueba")
                initializePrinter(outputStream)
                alignCenter(outputStream)
                doubleText(outputStream)
                writeAscii(outputStream, "TORNEREN POS\n")
                normalText(outputStream)
                writeAscii(outputStream, "PRUEBA DE IMPRESION\n")
                writeAscii(outputStream, "FOOD TRUCK DEMO\n")
                writeAscii(outputStream, "Bluetooth OK\n")
                writeAscii(outputStream, "\n\n\n")
                outputStream.flush()
                // Pauses after flushing so the finally block does not close the socket right after
                // the last write.
                Thread.sleep(300)

                writeLog(context, "PRUEBA", null, "ENVIO_ESC_POS", connectionMethod, "", "Prueba enviada correctamente")
                onResult(true, "Impresion de prueba correcta")
            } catch (e: Exception) {
                writeLog(context, "PRUEBA", null, "ERROR_GENERAL", connectionMethod, "ERROR", e.message ?: "Error desconocido", e)
                onResult(false, "Error de impresion: ${e.message ?: "desconocido"}")
            } finally {
                // Stream and socket are closed separately and each close error is ignored, so a
                // failing stream close still lets the socket close; early returns reach here with
                // both null.
                try { outputStream?.close() } catch (_: Exception) {}
                try { socket?.close() } catch (_: Exception) {}
            }
        }.start()
    }

    /**
     * Same flow as printTest with order-specific log labels. The ticket carries the food truck
     * name, the zero-padded order number, the customer if not blank and one line per item, all
     * uppercased with Locale.ROOT so the result does not depend on the device language.
     */
    @SuppressLint("MissingPermission")
    fun printOrder(
        context: Context,
        foodTruck: String,
        orderNumber: Int,
        customerName: String,
        items: List<Pair<String, Int>>,
        onResult: (Boolean, String) -> Unit
    ) {
        if (!requestBluetoothPermissions(context, onResult)) return

        Thread {
            var socket: BluetoothSocket? = null
            var outputStream: java.io.OutputStream? = null
            var connectionMethod = "NO_CONECTADO"

            try {
                // Counts every item passed in, including those later skipped for a non-positive
                // quantity.
                writeLog(context, "COMANDA", orderNumber, "INICIO", "PRINT_ORDER", "INFO", "Inicio de impresion de comanda con ${items.size} productos")
                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    writeLog(context, "COMANDA", orderNumber, "BLUETOOTH", "ADAPTER", "ERROR", "Bluetooth no disponible")
                    onResult(false, "Bluetooth no disponible")
                    return@Thread
                }
                if (!adapter.isEnabled) {
                    writeLog(context, "COMANDA", orderNumber, "BLUETOOTH", "ADAPTER", "ERROR", "Bluetooth desactivado")
                    onResult(false, "Bluetooth esta desactivado")
                    return@Thread
                }

                val printer = findPrinter(context, adapter, "COMANDA", orderNumber)
                if (printer == null) {
                    onResult(false, "No se encontro la impresora $PRINTER_NAME")
                    return@Thread
                }

                val connection = connectPrinter(context, adapter, printer, "COMANDA", orderNumber)
                socket = connection.first
                connectionMethod = connection.second
                outputStream = socket.outputStream

                writeLog(context, "COMANDA", orderNumber, "ENVIO_ESC_POS", connectionMethod, "INFO", "Enviando ${items.size} lineas de productos")

                initializePrinter(outputStream)
                alignCenter(outputStream)
                doubleText(outputStream)
                writeAscii(outputStream, "TORNEREN POS\n")
                normalText(outputStream)
                writeAscii(outputStream, foodTruck.uppercase(Locale.ROOT) + "")
                doubleText(outputStream)
                writeAscii(outputStream, "PEDIDO #${orderNumber.toString().padStart(3, '0')}\n")
                normalText(outputStream)
                // Blank or whitespace-only names print no customer line.
                if (customerName.isNotBlank()) writeAscii(outputStream, "CLIENTE: ${customerName.uppercase(Locale.ROOT)}\n")
                writeAscii(outputStream, "")

                alignLeft(outputStream)
                doubleText(outputStream)
                // Items with quantity zero or negative are left off the ticket, so a list of
                // ("Burger", 2) and ("Soda", 0) prints only the burger line; an empty list prints
                // the header and footer with no item lines.
                items.forEach { (name, quantity) ->
                    if (quantity > 0) writeAscii(outputStream, "$quantity" + "" + "${name.uppercase(Locale.ROOT)}\n")
                }
                normalText(outputStream)

                alignCenter(outputStream)
                writeAscii(outputStream, "--------------------------------\n")
                writeAscii(outputStream, "PREPARAR PEDIDO\n")
                writeAscii(outputStream, "--------------------------------\n")
                writeAscii(outputStream, "\n\n\n")
                outputStream.flush()
                // A longer pause than the test print, made before the finally block closes the
                // socket.
                Thread.sleep(400)

                writeLog(context, "COMANDA", orderNumber, "ENVIO_ESC_POS", connectionMethod, "", "Comanda enviada correctamente")
                onResult(true, "Comanda impresa correctamente")
            } catch (e: Exception) {
                writeLog(context, "COMANDA", orderNumber, "ERROR_GENERAL", connectionMethod, "ERROR", e.message ?: "Error desconocido", e)
                onResult(false, "No se pudo imprimir la comanda: ${e.message ?: "error desconocido"}")
            } finally {
                try { outputStream?.close() } catch (_: Exception) {}
                try { socket?.close() } catch (_: Exception) {}
            }
        }.start()
    }

}
