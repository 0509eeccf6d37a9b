/*
 * Holds the figures of one cash-session closing receipt plus its movements; sales totals and
 * movementsNet may be null, while opening, expected and counted cash and the difference are
 * non-null.
 */
package cl.torneren.pos

data class CashClosureReceipt(
    val sessionId: Long,
    val deviceRef: String,
    val business: String,
    val cashier: String,
    val closedBy: String,
    val openedAt: Long,
    val closedAt: Long,
    val openingCash: Int,
    val cashSales: Int?,
    val debitSales: Int?,
    val creditSales: Int?,
    val transferSales: Int?,
    val totalSales: Int?,
    val movementsNet: Int?,
    val expectedCash: Int,
    val countedCash: Int,
    val difference: Int,
    val lateClosing: Boolean,
    val closingNote: String?,
    val movements: List<CashClosureCashMovement>
)
