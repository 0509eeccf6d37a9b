package cl.torneren.pos.model

/**
 * Stores its own productName and unitPrice, so the line reads without the product.
 */
data class SaleItem(
    val id: Long = 0L,
    val saleId: Long,                   // Referencia a Sale.id
    val productId: Int,
    val cloudProductId: String? = null,
    val productName: String,
    val quantity: Int,
    val unitPrice: Int                  // Precio unitario al momento de la venta
)
