/*
 * Stores sales, their line items and processed-ticket records in Room, and answers total, count
 * and cloud-sync queries over them. insertSaleWithItems does the duplicate-ticket check, the sale
 * insert, the item inserts and the ticket record in one transaction, so a throw at any step leaves
 * none of them written. Sync runs as getPendingCloudSales, then markCloudSynced or
 * markCloudSyncFailed for each row. cancelSale sets the pending flag again so the next sync pass
 * picks up the changed row. Every total query skips CANCELLED rows.
 */
package cl.torneren.pos.data

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction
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
     * A null ticketId skips both the duplicate check and the processed-ticket record, so such
     * sales are never refused as repeats.
     */
    @Transaction
    suspend fun insertSaleWithItems(sale: Sale, items: List<SaleItem>, ticketId: String? = null): Long {
        // Verificar si ya fue procesado
        if (ticketId != null && getProcessedTicketSale(sale.foodTruck, ticketId) != null) {
            // error throws IllegalStateException before anything is inserted, so a ticket already
            // recorded for this foodTruck leaves the database unchanged.
            error("Este ticket ya fue cobrado")
        }

        val saleId = insertSale(sale)
        // Whatever saleId the items arrive with is replaced by the id Room generated for the new
        // sale row.
        val itemsWithId = items.map { it.copy(saleId = saleId) }
        insertSaleItems(itemsWithId)

        // Registrar ticket procesado
        if (ticketId != null) {
            // Links business and ticketId to the new sale, and getProcessedTicketSale returns that
            // sale on later calls.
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

    @Query("SELECT COUNT(*) FROM sales WHERE foodTruck = :foodTruck AND dateTime >= :fromTime")
    suspend fun countSalesSince(foodTruck: String, fromTime: Long): Int

    @Query("SELECT * FROM sales ORDER BY dateTime ASC")
    suspend fun getAllSales(): List<Sale>

    @Query("SELECT * FROM sale_items WHERE saleId = :saleId")
    suspend fun getItemsForSale(saleId: Long): List<SaleItem>

    /**
     * COALESCE makes an empty match return 0 instead of null. Cancelled sales are left out.
     */
    @Query("SELECT COALESCE(SUM(total), 0) FROM sales WHERE foodTruck = :foodTruck AND status != 'CANCELLED' AND dateTime >= :startTime")
    suspend fun getSalesTotalSince(foodTruck: String, startTime: Long): Int

    /**
     * The range is half-open: a sale stamped exactly at endTime falls in the next range, not this
     * one.
     */
    @Query("SELECT COALESCE(SUM(total), 0) FROM sales WHERE foodTruck = :foodTruck AND status != 'CANCELLED' AND dateTime >= :startTime AND dateTime < :endTime")
    suspend fun getSalesTotalBetween(foodTruck: String, startTime: Long, endTime: Long): Int

    @Query("SELECT COALESCE(SUM(total), 0) FROM sales WHERE foodTruck = :foodTruck AND paymentMethod = :paymentMethod AND status != 'CANCELLED' AND dateTime >= :startTime")
    suspend fun getSalesTotalByPaymentMethod(foodTruck: String, paymentMethod: String, startTime: Long): Int

    @Query("SELECT COALESCE(SUM(total), 0) FROM sales WHERE foodTruck = :foodTruck AND paymentMethod = :paymentMethod AND status != 'CANCELLED' AND dateTime >= :startTime AND dateTime < :endTime")
    suspend fun getSalesTotalByPaymentMethodBetween(foodTruck: String, paymentMethod: String, startTime: Long, endTime: Long): Int

    /**
     * There is no status filter, so cancelled sales still use up a number. With 3 sales between
     * startOfDay and endOfDay the result is 4, and an empty day gives 1.
     */
    @Query("SELECT COUNT(*) + 1 FROM sales WHERE foodTruck = :foodTruck AND dateTime >= :startOfDay AND dateTime < :endOfDay")
    suspend fun getNextOrderNumber(foodTruck: String, startOfDay: Long, endOfDay: Long): Int

    /**
     * A row with a non-null cloudSyncError stays out of this list until markCloudSynced, or
     * markCloudSyncFailed with null, clears the error.
     */
    @Query("SELECT * FROM sales WHERE cloudSyncPending = 1 AND cloudSyncError IS NULL ORDER BY dateTime ASC LIMIT :limit")
    suspend fun getPendingCloudSales(limit: Int = 100): List<Sale>

    @Query("UPDATE sales SET cloudSyncedAt = :syncedAt, cloudSyncPending = 0, cloudSyncError = null WHERE id = :saleId")
    suspend fun markCloudSynced(saleId: Long, syncedAt: Long)

    @Query("UPDATE sales SET cloudSyncError = :error WHERE id = :saleId")
    suspend fun markCloudSyncFailed(saleId: Long, error: String?)

    /**
     * Returns rows changed, 0 when the sale is not COMPLETED; sync is reset so the cancellation
     * uploads again.
     */
    @Query("UPDATE sales SET status = 'CANCELLED', cancelledAt = :cancelledAt, cancellationReason = :reason, cancelledBy = :cancelledBy, cloudSyncedAt = NULL, cloudSyncPending = 1, cloudSyncError = NULL WHERE id = :saleId AND status = 'COMPLETED'")
    suspend fun cancelSale(saleId: Long, cancelledAt: Long, reason: String, cancelledBy: String?): Int
}
