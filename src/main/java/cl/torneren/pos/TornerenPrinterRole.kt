package cl.torneren.pos

/**
 * Rol de impresora: voucher del cliente o comanda de cocina.
 */
enum class TornerenPrinterRole(val label: String) {
    /**
     * The lowercased name prefixes storage keys; renaming a constant orphans its saved settings.
     */
    CUSTOMER("Voucher cliente"),
    KITCHEN("Comanda / cocina")
}
