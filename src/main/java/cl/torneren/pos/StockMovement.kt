/*
 * One product's stock change, with stock before and after; id and dateTime default to the current
 * millisecond clock.
 */
package cl.torneren.pos

data class StockMovement(
    val id: Long = System.currentTimeMillis(),
    val productId: Int,
    val productName: String,
    val type: String,
    val quantity: Int,
    val previousStock: Int,
    val newStock: Int,
    val note: String = "",
    val dateTime: Long = System.currentTimeMillis()
)
