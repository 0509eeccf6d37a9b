package cl.torneren.pos.model

import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Room treats id 0 as unset and assigns a new one on insert. New rows start open and pending cloud
 * sync, and every closing field stays null until set.
 */
@Entity(tableName = "cash_sessions")
data class CashSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: Long,
    val cashierName: String,
    val foodTruck: String,
    val openedAt: Long,
    val openingCash: Int,
    val closedAt: Long? = null,
    val closingCash: Int? = null,
    val expectedCash: Int? = null,
    val difference: Int? = null,
    val isOpen: Boolean = true,

    // Quién ejecutó el cierre.
    val closedBy: String? = null,
    // Nota opcional al cerrar.
    val closingNote: String? = null,
    // Flag para reportes: true si la caja se cerró tarde.
    val lateClosing: Boolean = false,

    // KPIs capturados al cerrar (nulos si no se registraron).
    val cashSales: Int? = null,
    val debitSales: Int? = null,
    val creditSales: Int? = null,
    val transferSales: Int? = null,
    val shiftTotalSales: Int? = null,
    val movementNet: Int? = null,

    // Cloud sync
    val cloudSyncPending: Boolean = true,
    val cloudSyncedAt: Long? = null,
    val cloudSyncError: String? = null,
)
