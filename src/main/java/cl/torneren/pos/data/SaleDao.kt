package cl.torneren.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import cl.torneren.pos.model.ProcessedTicket
import cl.torneren.pos.model.Sale
import cl.torneren.pos.model.SaleItem

@Dao
interface SaleDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSale(sale: Sale): Long

    @Insert
    suspend fun insertSaleItems(items: List<SaleItem>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertProcessedTicket(ticket: ProcessedTicket)

    /**
     * Duplicate check, sale, items and ticket record commit or roll back together, so a thrown
     * error leaves no partial sale.
     */
    @Transaction
    suspend fun insertSaleWithItems(sale: Sale, items: List<SaleItem>, ticketId: String? = null): Long {
        // Verificar si ya fue procesado
        if (ticketId != null && getProcessedTicketSale(sale.foodTruck, ticketId) != null) {
            // Throws IllegalStateException before anything is inserted; the same ticket id under
            // another business is allowed.
            error("Este ticket ya fue cobrado")
        }

        val saleId = insertSale(sale)
        // Each item's incoming saleId is replaced by the id just generated for this sale.
        val itemsWithId = items.map { it.copy(saleId = saleId) }
        insertSaleItems(itemsWithId)

        // Registrar ticket procesado
        if (ticketId != null) {
            // Recorded after the sale so it can point to its id; an ABORT conflict here rolls back
            // the sale too.
            insertProcessedTicket(ProcessedTicket(
                business = sale.foodTruck,
                ticketId = ticketId,
                saleId = saleId
            ))
        }

        return saleId
    }

    @Query("SELECT saleId FROM processed_tickets WHERE business = :business AND ticketId = :ticketId")
    suspend fun getProcessedTicketSale(business: String, ticketId: String): Long?

    @Query("SELECT ticketId FROM processed_tickets WHERE business = :business")
    suspend fun getProcessedTicketIds(business: String): List<String>

    @Query("SELECT COUNT(*) FROM sale WHERE foodTruck = :foodTruck AND timestamp >= :fromTime")
    suspend fun countSalesSince(foodTruck: String, fromTime: Long): Int

    @Query("SELECT * FROM sale ORDER BY timestamp ASC")
    suspend fun getAllSales(): List<Sale>

    @Query("SELECT * FROM sale_item WHERE saleId = :saleId")
    suspend fun getItemsForSale(saleId: Long): List<SaleItem>

    /**
     * COALESCE makes an empty match return 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(total), 0) FROM sale WHERE foodTruck = :foodTruck AND timestamp >= :startTime")
    suspend fun getSalesTotalSince(foodTruck: String, startTime: Long): Int

    /**
     * Half-open range: startTime is included, endTime excluded.
     */
    @Query("SELECT COALESCE(SUM(total), 0) FROM sale WHERE foodTruck = :foodTruck AND timestamp >= :startTime AND timestamp < :endTime")
    suspend fun getSalesTotalBetween(foodTruck: String, startTime: Long, endTime: Long): Int

    @Query("SELECT COALESCE(SUM(total), 0) FROM sale WHERE foodTruck = :foodTruck AND paymentMethod = :paymentMethod AND timestamp >= :startTime")
    suspend fun getSalesTotalByPaymentMethod(foodTruck: String, paymentMethod: String, startTime: Long): Int

    @Query("SELECT COALESCE(SUM(total), 0) FROM sale WHERE foodTruck = :foodTruck AND paymentMethod = :paymentMethod AND timestamp >= :startTime AND timestamp < :endTime")
    suspend fun getSalesTotalByPaymentMethodBetween(foodTruck: String, paymentMethod: String, startTime: Long, endTime: Long): Int

    /**
     * Cancelled sales are still counted, so numbers are not reused; three sales that day give 4.
     */
    @Query("SELECT COUNT(*) + 1 FROM sale WHERE foodTruck = :foodTruck AND timestamp >= :startOfDay AND timestamp < :endOfDay")
    suspend fun getNextOrderNumber(foodTruck: String, startOfDay: Long, endOfDay: Long): Int

    /**
     * Failed rows are skipped here and must be reset elsewhere to retry; oldest first, at most
     * limit.
     */
    @Query("SELECT * FROM sale WHERE cloudSyncedAt IS NULL AND cloudSyncStatus != 'failed' ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getPendingCloudSales(limit: Int = 100): List<Sale>

    @Query("UPDATE sale SET cloudSyncedAt = :syncedAt, cloudSyncStatus = 'synced', cloudSyncError = null WHERE id = :saleId")
    suspend fun markCloudSynced(saleId: Long, syncedAt: Long)

    @Query("UPDATE sale SET cloudSyncStatus = 'failed', cloudSyncError = :error WHERE id = :saleId")
    suspend fun markCloudSyncFailed(saleId: Long, error: String?)

    /**
     * Returns rows changed, 0 when the sale is not ACTIVE and VALID; sync is reset so the
     * cancellation uploads again.
     */
    @Query("UPDATE sale SET status = 'CANCELLED', cancelledAt = :cancelledAt, cancelledReason = :reason, cancelledBy = :cancelledBy, cloudSyncedAt = NULL, cloudSyncStatus = 'pending' WHERE id = :saleId AND status = 'ACTIVE' AND integrityStatus = 'VALID'")
    suspend fun cancelSale(saleId: Long, cancelledAt: Long, reason: String, cancelledBy: String?): Int
}
