/*
 * Pairs an inventory item id with a Double quantity, compared by value.
 */
package cl.torneren.pos

data class InventoryDeduction(
    val inventoryItemId: String,
    val quantity: Double
)
