package cl.torneren.pos.model

import androidx.room3.Entity

// Idempotencia de órdenes que llegan por red.
// PK compuesta (business, ticketId): un ticket se registra una sola vez.
@Entity(
    tableName = "processed_tickets",
    primaryKeys = ["business", "ticketId"]
)
/**
 * A repeated (business, ticketId) pair conflicts on the key.
 */
data class ProcessedTicket(
    val business: String,
    val ticketId: String,
    val saleId: Long
)
