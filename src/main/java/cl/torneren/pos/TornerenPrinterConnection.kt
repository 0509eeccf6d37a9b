/*
 * Lists the printer connection modes, each paired with a user-facing label.
 */
package cl.torneren.pos

enum class TornerenPrinterConnection(val label: String) {
    AUTO("Automático"),
    BLUETOOTH("Bluetooth"),
    USB("USB"),
    NETWORK("Wi-Fi / Red");
}
