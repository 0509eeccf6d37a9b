/*
 * Order-number reset policies with a Spanish label and description; the constant name is what gets
 * saved, so a stored name that no longer matches loads back as DAILY.
 */
package cl.torneren.pos

enum class TornerenOrderResetMode(
    val label: String,
    val description: String
) {
    DAILY(
        label = "Cada día",
        description = "El primer pedido de cada día comienza nuevamente en 001. Recomendado para food trucks."
    ),

    SHIFT(
        label = "Cada apertura de turno",
        description = "Cada nuevo turno de caja comienza en 001."
    ),

    NEVER(
        label = "Nunca",
        description = "La numeración continúa de forma correlativa sin reiniciarse."
    )
}
