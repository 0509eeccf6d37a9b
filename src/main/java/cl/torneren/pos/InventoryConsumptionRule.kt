/*
 * Holds one rule's data: product or category scope, inventory item id, trigger and consume
 * quantities, active flag.
 */
package cl.torneren.pos

data class InventoryConsumptionRule(
    val id: String,
    val scopeType: String,
    val productId: String?,
    val category: String?,
    val categoryMatch: String?,
    val inventoryItemId: String,
    val triggerQuantity: Double,
    val consumeQuantity: Double,
    val active: Boolean
)
