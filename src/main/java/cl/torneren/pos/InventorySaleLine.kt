/*
 * Holds a line's nullable product id, name, category and Int quantity.
 */
package cl.torneren.pos

data class InventorySaleLine(
    val productId: String?,
    val name: String,
    val category: String,
    val quantity: Int
)
