package cl.torneren.pos.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

// Idempotencia de órdenes que llegan por red.
// PK compuesta (business, ticket_id): un ticket se registra una sola vez.
@Entity(
    tableName = "processed_tickets",
    primaryKeys = ["business", "ticket_id"],
    indices = [Index("sale_id")]
)
/**
 * A repeated (business, ticket_id) pair conflicts on the key; sale_id is indexed for reverse
 * lookups.
 */
data class ProcessedTicket(
    val business: String,
    @ColumnInfo(name = "ticket_id") val ticketId: String,
    @ColumnInfo(name = "sale_id") val saleId: Long
)
