/*
 * Carries one pending inventory event: its keys, type, order number, actor, sale lines and
 * deductions.
 */
package cl.torneren.pos

data class PendingInventoryEvent(
    val eventKey: String,
    val eventType: String,
    val originalEventKey: String?,
    val orderNumber: Int,
    val actor: String,
    val items: List<InventorySaleLine>,
    val deductions: List<InventoryDeduction>
)
