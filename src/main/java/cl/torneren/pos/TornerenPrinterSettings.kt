package cl.torneren.pos

/**
 * Empty strings mean nothing selected; the port is clamped to 1..65535 on save.
 */
data class TornerenPrinterSettings(
    val connection: TornerenPrinterConnection = TornerenPrinterConnection.AUTO,
    val paperWidth: TornerenPaperWidth = TornerenPaperWidth.AUTO,
    val selectedPrinterId: String = "",
    val selectedPrinterName: String = "",
    /** IP o hostname de la impresora de red. */
    val networkHost: String = "",
    val networkPort: Int = 9100
)
