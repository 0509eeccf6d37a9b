/*
 * Theme choices, each carrying the label shown on its selector button.
 */
package cl.torneren.pos

enum class TornerenThemeMode(val displayName: String) {
    LIGHT("CLARO"), DARK("OSCURO"), SYSTEM("SISTEMA")
}
