package cl.torneren.pos

/** Cash and non-cash totals of a till session. */
internal data class CashTotals(
    val cash: Int,
    val debit: Int,
    val credit: Int,
    val transfer: Int,
    val total: Int,
    val movementNet: Int,
    val expected: Long,
    val lateSalesCount: Int,
)
