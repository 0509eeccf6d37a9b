/*
 * Room entity for the "sales" table: one row per sale, holding its total, payment method, cashier,
 * cloud sync state and cancellation details.
 */
package cl.torneren.pos.model

import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * A new row gets a generated id, cloudSyncPending true and status "COMPLETED" by default.
 */
@Entity(tableName = "sales")
data class Sale(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val foodTruck: String,
    val orderNumber: Int,
    val customerName: String?,
    val total: Int,
    val paymentMethod: String,
    val dateTime: Long,
    val cashierName: String? = null,           // Nombre del cajero que realizo la venta
    val cashierCloudId: String? = null,
    val cloudSyncPending: Boolean = true,
    val cloudSyncedAt: Long? = null,
    val cloudSyncError: String? = null,
    val status: String = "COMPLETED",
    val cancelledAt: Long? = null,
    val cancellationReason: String? = null,
    val cancelledBy: String? = null
)
