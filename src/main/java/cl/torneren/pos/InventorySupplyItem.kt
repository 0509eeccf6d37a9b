/*
 * Holds a supply item's id, name, category, unit, Double stock levels and active flag.
 */
package cl.torneren.pos

data class InventorySupplyItem(
    val id: String,
    val name: String,
    val category: String,
    val unit: String,
    val stock: Double,
    val minStock: Double,
    val active: Boolean
)
