/*
 * Describes one detected printer and its connection; detail defaults to empty and paper width to
 * MM58.
 */
package cl.torneren.pos

data class TornerenDetectedPrinter(
    val id: String,
    val name: String,
    val connection: TornerenPrinterConnection,
    val detail: String = "",
    val inferredPaperWidth: TornerenPaperWidth = TornerenPaperWidth.MM58
)
