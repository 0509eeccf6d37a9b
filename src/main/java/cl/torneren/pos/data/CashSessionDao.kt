/*
 * Room queries for cash register sessions, kept per food truck, where a null closedAt means the
 * session is still open. A session is inserted when it opens and closed through finalizeSession,
 * which also marks it pending for cloud upload. A sync pass then reads the pending rows and marks
 * each one as synced or failed.
 */
package cl.torneren.pos.data

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update

import cl.torneren.pos.model.CashSession

@Dao
interface CashSessionDao {
    /**
     * REPLACE overwrites a row with the same primary key instead of failing, and the returned Long
     * is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: CashSession): Long

    @Update
    suspend fun updateSession(session: CashSession)

    /**
     * Open means closedAt is NULL; if several are open, the newest is returned.
     */
    @Query("SELECT * FROM cash_sessions WHERE closedAt IS NULL AND foodTruck = :foodTruck ORDER BY openedAt DESC LIMIT 1")
    suspend fun getOpenSession(foodTruck: String): CashSession?

    @Query("SELECT * FROM cash_sessions WHERE closedAt IS NULL AND foodTruck = :foodTruck ORDER BY openedAt ASC")
    suspend fun getOpenSessions(foodTruck: String): List<CashSession>

    /**
     * A count above one means several sessions are open, and getOpenSession resolves that by
     * picking the newest.
     */
    @Query("SELECT COUNT(*) FROM cash_sessions WHERE closedAt IS NULL AND foodTruck = :foodTruck")
    suspend fun countOpenSessions(foodTruck: String): Int

    /**
     * Covers all food trucks, with the newest opening first.
     */
    @Query("SELECT * FROM cash_sessions ORDER BY openedAt DESC")
    suspend fun getAllSessions(): List<CashSession>

    @Query("SELECT * FROM cash_sessions WHERE id = :id LIMIT 1")
    suspend fun getSessionById(id: Long): CashSession?

    @Query("SELECT * FROM cash_sessions WHERE cloudSyncPending = 1 ORDER BY closedAt ASC LIMIT :limit")
    suspend fun getPendingCloudSessions(limit: Int = 100): List<CashSession>

    /**
     * Clears any earlier sync error along with the pending flag.
     */
    @Query(
        "UPDATE cash_sessions SET cloudSyncPending = 0, cloudSyncedAt = :time, cloudSyncError = NULL " +
            "WHERE id = :id AND (:closedAt IS NULL OR closedAt = :closedAt)"
    )
    /**
     * A null closedAt marks the row regardless; otherwise only if closedAt still matches, so a
     * session closed again after being read stays pending.
     */
    suspend fun markCloudSynced(id: Long, time: Long, closedAt: Long?)

    /**
     * Leaves cloudSyncPending at 1, so the session is returned as pending again.
     */
    @Query("UPDATE cash_sessions SET cloudSyncError = :error WHERE id = :id")
    suspend fun markCloudSyncFailed(id: Long, error: String)

    /**
     * The update applies only while closedAt is NULL and the truck matches, so closing the same
     * session twice changes nothing. It also resets the sync fields so the closed session is
     * uploaded afresh.
     */
    @Query("""UPDATE cash_sessions
        SET closedAt = :closedAt, closingCash = :countedCash, expectedCash = :expectedCash, difference = :difference,
            closedBy = :closedBy, closingNote = :closingNote, lateClosing = :lateClosing,
            cashSales = :cashSales, debitSales = :debitSales, creditSales = :creditSales,
            transferSales = :transferSales, shiftTotalSales = :shiftTotalSales, movementNet = :movementNet,
            isOpen = 0, cloudSyncPending = 1, cloudSyncError = NULL, cloudSyncedAt = NULL
        WHERE id = :id AND foodTruck = :foodTruck AND closedAt IS NULL""")
    /**
     * Returns the number of rows changed: 1 when the session was closed, or 0 when it was already
     * closed, missing, or belongs to another truck.
     */
    suspend fun finalizeSession(
        id: Long,
        foodTruck: String,
        closedAt: Long,
        countedCash: Int,
        expectedCash: Int,
        difference: Int,
        closedBy: String,
        closingNote: String?,
        lateClosing: Boolean,
        cashSales: Int,
        debitSales: Int,
        creditSales: Int,
        transferSales: Int,
        shiftTotalSales: Int,
        movementNet: Int
    ): Int
}
