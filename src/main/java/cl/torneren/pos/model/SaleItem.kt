package cl.torneren.pos.model

import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Stores its own productName and unitPrice, so the line reads without the product.
 */
@Entity(tableName = "sale_items")
data class SaleItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val saleId: Long,                   // Referencia a Sale.id
    val productId: Int,
    val cloudProductId: String? = null,
    val productName: String,
    val quantity: Int,
    val unitPrice: Int                  // Precio unitario al momento de la venta
)
