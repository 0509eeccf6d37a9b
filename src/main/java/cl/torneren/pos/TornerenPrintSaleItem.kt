/*
 * One sale line for printing, with quantity and unit price as whole integers.
 */
package cl.torneren.pos

data class TornerenPrintSaleItem(
    val name: String,
    val quantity: Int,
    val unitPrice: Int
)
