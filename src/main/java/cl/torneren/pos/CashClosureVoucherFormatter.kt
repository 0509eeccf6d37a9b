/*
 * Turns a stored cash-closure receipt into text lines no wider than a given width, in Chilean
 * Spanish with peso amounts and Santiago times. lines() first checks the receipt and then builds
 * its sections in a fixed order through three local helpers. add() cleans and wraps free text,
 * pair() right-aligns a label and an amount via entry(), and rule() draws a dash line. All stored
 * text passes through safe(), so control characters never reach the output.
 */
package cl.torneren.pos

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats a stored cash-closure receipt as fixed-width voucher lines.
 */
object CashClosureVoucherFormatter {
    private val locale = Locale("es", "CL")
    private val timeZone = TimeZone.getTimeZone("America/Santiago")
    /**
     * NumberFormat is not thread-safe, so each thread gets its own instance. With es-CL grouping,
     * 12500 formats as "12.500".
     */
    private val money = object : ThreadLocal<NumberFormat>() {
        override fun initialValue(): NumberFormat =
            NumberFormat.getIntegerInstance(locale).apply { maximumFractionDigits = 0 }
    }
    private val unsafe = Regex("[\\u0000-\\u001F\\u007F]")

    /**
     * Line breaks, tabs and other control characters become spaces, and then runs of spaces
     * collapse, so "a\n\tb " yields "a b".
     */
    private fun safe(value: String): String = value
        .replace(unsafe, " ")
        .replace(Regex(" +"), " ")
        .trim()

    private fun clp(value: Int): String = "$" + money.get().format(value)
    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe. The fixed
     * zone makes the stamp independent of the device's zone.
     */
    private fun stamp(epochMillis: Long): String {
        val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", locale)
        formatter.timeZone = timeZone
        return formatter.format(Date(epochMillis))
    }
    /**
     * Pads so the label and amount fill exactly width: at width 32, "Efectivo" (8) and "$12.500"
     * (7) get 17 spaces. When there is no room it falls back to "label: amount", which is longer
     * than width and is then wrapped by pair().
     */
    private fun entry(label: String, amount: Int?, width: Int): String {
        amount ?: return "${safe(label)}: N/D"
        val left = safe(label)
        val right = clp(amount)
        val spaces = width - left.length - right.length
        return if (spaces > 0) left + " ".repeat(spaces) + right else "$left: $right"
    }
    /**
     * Breaks at the last space within the first width characters, but only if that space is at
     * index width/3 or later; otherwise it cuts hard at width. At width 24 a space at index 5 is
     * ignored. Each pass consumes at least 8 characters, so the loop ends. Text that cleans to
     * nothing still gives one empty line.
     */
    private fun wrap(raw: String, width: Int): List<String> {
        var remaining = safe(raw)
        if (remaining.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        while (remaining.length > width) {
            val split = remaining.substring(0, width).lastIndexOf(' ')
                .takeIf { it >= width / 3 } ?: width
            lines.add(remaining.take(split).trimEnd())
            remaining = remaining.drop(split).trimStart()
        }
        if (remaining.isNotEmpty()) lines.add(remaining)
        return lines
    }

    fun lines(data: CashClosureReceipt, width: Int, copy: Boolean = false): List<String> {
        require(width >= 24)
        // Throws IllegalStateException before any line is built if the stored difference is not
        // counted minus expected. Widening to Long keeps the subtraction from overflowing Int.
        check(data.difference.toLong() == data.countedCash.toLong() - data.expectedCash) {
            "El arqueo guardado tiene una diferencia inconsistente"
        }
        val out = mutableListOf<String>()
        fun add(value: String) { out.addAll(wrap(value, width)) }
        fun rule() { out.add("-".repeat(width)) }
        // A line that fits keeps entry()'s padding; only a longer one goes through wrap.
        fun pair(label: String, amount: Int?) = entry(label, amount, width).let { if (it.length <= width) out.add(it) else out.addAll(wrap(it, width)) }

        add("CAJA DEMO")
        add("CIERRE DE CAJA" + if (copy) " - COPIA" else "")
        add("COMPROBANTE INTERNO / NO TRIBUTARIO")
        rule()
        add(data.business)
        add("FOLIO CIERRE: CC-${data.deviceRef}-${data.sessionId}")
        add("Responsable: ${data.cashier}")
        add("Cerro: ${data.closedBy}")
        add("Apertura: ${stamp(data.openedAt)}")
        add("Cierre: ${stamp(data.closedAt)}")
        if (data.lateClosing) add("** CIERRE TARDIO **")
        rule()
        add("VENTAS DEL TURNO")
        pair("Efectivo", data.cashSales); pair("Debito", data.debitSales)
        pair("Credito", data.creditSales); pair("Transferencia", data.transferSales)
        pair("TOTAL VENTAS", data.totalSales)
        rule()
        add("MOVIMIENTOS DE EFECTIVO")
        if (data.movements.isEmpty()) {
            add("Sin entradas ni retiros registrados")
        } else {
            // sortedBy is stable, so equal timestamps keep their stored order. A zero amount is
            // labelled Entrada.
            data.movements.sortedBy { it.timestamp }.forEachIndexed { index, movement ->
                add("${index + 1}. ${stamp(movement.timestamp)}")
                pair(if (movement.amount >= 0) "Entrada" else "Retiro", movement.amount)
                add("Por: ${movement.user}")
                add("Motivo: ${movement.reason}")
            }
        }
        pair("NETO MOVIMIENTOS", data.movementsNet)
        rule()
        add("ARQUEO DE EFECTIVO")
        pair("Efectivo inicial", data.openingCash); pair("Ventas efectivo", data.cashSales)
        pair("Movimientos netos", data.movementsNet); pair("EFECTIVO ESPERADO", data.expectedCash)
        pair("EFECTIVO CONTADO", data.countedCash); pair("DIFERENCIA", data.difference)
        add(when {
            data.difference < 0 -> "RESULTADO: FALTANTE"
            data.difference > 0 -> "RESULTADO: SOBRANTE"
            else -> "RESULTADO: CUADRADA"
        })
        data.closingNote?.takeIf { it.isNotBlank() }?.let { add("Observacion: $it") }
        rule(); add("Cierre registrado en la tablet"); add("Sincronizacion sujeta a conexion")
        return out
    }
}
