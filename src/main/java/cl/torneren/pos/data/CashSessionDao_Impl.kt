/*
 * Implements CashSessionDao over the cash_sessions table with Room's runtime. Each method runs
 * inside performSuspending: reads are read-only and outside a transaction, and writes run in a
 * transaction. Inserts and full updates go through two entity adapters that share bindCashSession,
 * which keeps their column order the same. The other queries pass their SQL and arguments to a
 * helper function or block object. Open sessions are those whose closedAt is null, and
 * finalizeSession is what closes a session and marks it for cloud sync.
 */
package cl.torneren.pos.data

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cl.torneren.pos.model.CashSession

/**
 * Written by hand in the shape Room's compiler gives it. Each method runs the SQL of its @Query in
 * CashSessionDao through the fragment written for it.
 */
internal class CashSessionDao_Impl(
  private val __db: RoomDatabase,
) : CashSessionDao {
  /**
   * nullif turns an id of 0 into NULL, so a new session lets SQLite choose the rowid when id is an
   * integer primary key. OR REPLACE overwrites a row with the same id.
   */
  private val __insertAdapterOfCashSession: EntityInsertAdapter<CashSession> = object : EntityInsertAdapter<CashSession>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `cash_sessions` (`id`,`userId`,`cashierName`,`foodTruck`,`openedAt`,`openingCash`,`closedAt`,`closingCash`,`expectedCash`,`difference`,`isOpen`,`closedBy`,`closingNote`,`lateClosing`,`cashSales`,`debitSales`,`creditSales`,`transferSales`,`shiftTotalSales`,`movementNet`,`cloudSyncPending`,`cloudSyncedAt`,`cloudSyncError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CashSession) {
      bindCashSession(statement, entity)
    }
  }

  /**
   * Rewrites all 23 columns of the row matched by id. OR ABORT stops the statement on a constraint
   * conflict.
   */
  private val __updateAdapterOfCashSession: EntityDeleteOrUpdateAdapter<CashSession> = object : EntityDeleteOrUpdateAdapter<CashSession>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `cash_sessions` SET `id` = ?,`userId` = ?,`cashierName` = ?,`foodTruck` = ?,`openedAt` = ?,`openingCash` = ?,`closedAt` = ?,`closingCash` = ?,`expectedCash` = ?,`difference` = ?,`isOpen` = ?,`closedBy` = ?,`closingNote` = ?,`lateClosing` = ?,`cashSales` = ?,`debitSales` = ?,`creditSales` = ?,`transferSales` = ?,`shiftTotalSales` = ?,`movementNet` = ?,`cloudSyncPending` = ?,`cloudSyncedAt` = ?,`cloudSyncError` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: CashSession) {
      bindCashSession(statement, entity)
      // The 24th placeholder is the WHERE id. It is bound after the 23 SET values, in the same
      // order as the SQL.
      statement.bindLong(24, entity.id)
    }
  }

  /**
   * Returns the id of the inserted row, which for a new session is the one SQLite chose.
   */
  public override suspend fun insertSession(session: CashSession): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCashSession.insertAndReturnId(_connection, session)
  }

  public override suspend fun updateSession(session: CashSession): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCashSession.handle(_connection, session)
  }

  /**
   * Picks the most recently opened session of the truck that has no closedAt, whatever its isOpen
   * flag says.
   */
  public override suspend fun getOpenSession(foodTruck: String): CashSession? =
      performSuspending(__db, true, false) { _connection ->
    getOpenSessionQuery(_connection,
        "SELECT * FROM cash_sessions WHERE closedAt IS NULL AND foodTruck = ? ORDER BY openedAt DESC LIMIT 1",
        foodTruck)
  }

  /**
   * Same filter, but oldest first, returning every match.
   */
  public override suspend fun getOpenSessions(foodTruck: String): List<CashSession> =
      performSuspending(__db, true, false) { _connection ->
    queryOpenSessions(_connection,
        "SELECT * FROM cash_sessions WHERE closedAt IS NULL AND foodTruck = ? ORDER BY openedAt ASC",
        foodTruck)
  }

  public override suspend fun countOpenSessions(foodTruck: String): Int =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement =
        _connection.prepare("SELECT COUNT(*) FROM cash_sessions WHERE closedAt IS NULL AND foodTruck = ?")
    try {
      _stmt.bindText(1, foodTruck)
      // COUNT(*) always returns one row. The 0 is only a fallback if no row is stepped.
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      // Closing in finally releases the statement even when binding or stepping throws.
      _stmt.close()
    }
  }

  public override suspend fun getAllSessions(): List<CashSession> =
      performSuspending(__db, true, false) { _connection ->
    getAllSessionsQuery(_connection, "SELECT * FROM cash_sessions ORDER BY openedAt DESC")
  }

  public override suspend fun getSessionById(id: Long): CashSession? =
      performSuspending(__db, true, false,
      GetSessionByIdBlock("SELECT * FROM cash_sessions WHERE id = ? LIMIT 1", id)::invoke)

  /**
   * The oldest closures are synced first, up to limit rows.
   */
  public override suspend fun getPendingCloudSessions(limit: Int): List<CashSession> =
      performSuspending(__db, true, false) { _connection ->
    queryPendingCloudSessions(_connection,
        "SELECT * FROM cash_sessions WHERE cloudSyncPending = 1 ORDER BY closedAt ASC LIMIT ?", limit)
  }

  /**
   * A null closedAt clears the pending flag whatever the row's closedAt is. Otherwise the flag is
   * cleared only if closedAt still matches: a row read with closedAt 1000 but now holding 2000
   * stays pending.
   */
  public override suspend fun markCloudSynced(id: Long, time: Long, closedAt: Long?): Unit =
      performSuspending(__db, false, true, MarkCloudSyncedBlock(
      "UPDATE cash_sessions SET cloudSyncPending = 0, cloudSyncedAt = ?, cloudSyncError = NULL WHERE id = ? AND (? IS NULL OR closedAt = ?)",
      time, id, closedAt)::invoke)

  /**
   * Only records the error. cloudSyncPending stays set, so the session is returned again by
   * getPendingCloudSessions.
   */
  public override suspend fun markCloudSyncFailed(id: Long, error: String): Unit =
      performSuspending(__db, false, true, MarkCloudSyncFailedBlock(
      "UPDATE cash_sessions SET cloudSyncError = ? WHERE id = ?", error, id)::invoke)

  /**
   * Matches only a still-open session of the given truck, so closing an already closed session, or
   * one from another truck, updates no row. The closing figures are written and the row is marked
   * pending for cloud sync, with the old sync state cleared.
   */
  public override suspend fun finalizeSession(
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
    movementNet: Int,
  ): Int = performSuspending(__db, false, true) { _connection ->
    finalizeSessionQuery(_connection, """UPDATE cash_sessions
        SET closedAt = ?, closingCash = ?, expectedCash = ?, difference = ?,
            closedBy = ?, closingNote = ?, lateClosing = ?,
            cashSales = ?, debitSales = ?, creditSales = ?,
            transferSales = ?, shiftTotalSales = ?, movementNet = ?,
            isOpen = 0, cloudSyncPending = 1, cloudSyncError = NULL, cloudSyncedAt = NULL
        WHERE id = ? AND foodTruck = ? AND closedAt IS NULL""", closedAt, countedCash, expectedCash,
        difference, closedBy, closingNote, lateClosing, cashSales, debitSales, creditSales,
        transferSales, shiftTotalSales, movementNet, id, foodTruck)
  }
}

/** Binds the 23 columns of cash_sessions in table order, as both adapters write them. */
private fun bindCashSession(statement: SQLiteStatement, entity: CashSession) {
  // An id of 0 is turned into NULL by the insert SQL. The update binds the id again as its WHERE
  // value.
  statement.bindLong(1, entity.id)
  statement.bindLong(2, entity.userId)
  statement.bindText(3, entity.cashierName)
  statement.bindText(4, entity.foodTruck)
  statement.bindLong(5, entity.openedAt)
  // The Int amounts are widened to Long, because SQLite integers are bound as Long.
  statement.bindLong(6, entity.openingCash.toLong())
  // Nullable columns go through helpers that take the optional value.
  bindNullableLong(statement, 7, entity.closedAt)
  bindNullableLong(statement, 8, entity.closingCash?.toLong())
  bindNullableLong(statement, 9, entity.expectedCash?.toLong())
  bindNullableLong(statement, 10, entity.difference?.toLong())
  // Booleans are stored as 1 or 0.
  statement.bindLong(11, if (entity.isOpen) 1L else 0L)
  bindNullableText(statement, 12, entity.closedBy)
  bindNullableText(statement, 13, entity.closingNote)
  statement.bindLong(14, if (entity.lateClosing) 1L else 0L)
  bindNullableLong(statement, 15, entity.cashSales?.toLong())
  bindNullableLong(statement, 16, entity.debitSales?.toLong())
  bindNullableLong(statement, 17, entity.creditSales?.toLong())
  bindNullableLong(statement, 18, entity.transferSales?.toLong())
  bindNullableLong(statement, 19, entity.shiftTotalSales?.toLong())
  bindNullableLong(statement, 20, entity.movementNet?.toLong())
  statement.bindLong(21, if (entity.cloudSyncPending) 1L else 0L)
  bindNullableLong(statement, 22, entity.cloudSyncedAt)
  bindNullableText(statement, 23, entity.cloudSyncError)
}
