/*
 * Describes one product, where only id, name, price and category are required and every other
 * field has a default.
 */
package cl.torneren.pos

data class PosProduct(
    val id: Int,
    val name: String,
    val price: Int,
    val category: String,
    val active: Boolean = true,
    val sku: String = "",
    val barcode: String = "",
    val cost: Int = 0,
    val stock: Int = 0,
    val minStock: Int = 0,
    val trackStock: Boolean = false,
    val unit: String = "UNIDAD",
    val cloudId: String = ""
)
