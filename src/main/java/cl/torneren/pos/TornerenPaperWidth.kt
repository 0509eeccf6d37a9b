/*
 * Receipt paper widths with columns per line; AUTO uses MM58's 32.
 */
package cl.torneren.pos

enum class TornerenPaperWidth(val label: String, val columns: Int) {
    AUTO("Automático", 32),
    MM58("58 mm", 32),
    MM80("80 mm", 48)
}
