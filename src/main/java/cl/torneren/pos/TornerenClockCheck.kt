/*
 * Clock-check outcome: pass flag, message for the user, and clock-mismatch flag.
 */
package cl.torneren.pos

data class TornerenClockCheck(
    val safe: Boolean,
    val message: String,
    val clockMismatch: Boolean = false,
)
