/*
 * Holds one cash movement: time, integer amount, reason and user.
 */
package cl.torneren.pos

data class CashClosureCashMovement(val timestamp: Long, val amount: Int, val reason: String, val user: String)
