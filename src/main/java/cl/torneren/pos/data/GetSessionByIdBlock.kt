/*
 * Reads a single cash-session row through a prepared statement on a connection the caller
 * supplies, and turns it into a CashSession. The id is bound, then every column position is
 * resolved by name before the statement is stepped, and only then is the row read. Nullable
 * columns are checked with isNull before they are read. Integer flag columns become Boolean by
 * comparing them with zero, and integer amounts are narrowed from Long to Int. Each instance keeps
 * only the SQL text and the id, so every call prepares and closes its own statement.
 */
package cl.torneren.pos.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import cl.torneren.pos.model.CashSession

/**
 * Maps the first row returned by `sql` to a CashSession, or returns null when no row matches.
 * `sql` must take exactly one parameter, the session id.
 */
internal class GetSessionByIdBlock(private val sql: String,
        private val sessionId: Long) {
  /**
   * Being a suspend operator lets callers write block(connection). Only the statement is closed
   * here; the connection stays with the caller, who keeps managing it.
   */
  public suspend operator fun invoke(_connection: SQLiteConnection): CashSession? {
      val _stmt: SQLiteStatement = _connection.prepare(sql)
      try {
          // SQLite placeholder indexes start at 1, so the id fills the first and only placeholder.
          var _argIndex: Int = 1
          _stmt.bindLong(_argIndex, sessionId)
          // Columns are looked up by name, so the column order in the SELECT does not matter. If
          // the query leaves a column out, this step throws before any row is read, and the
          // finally block still closes the statement.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
          val _columnIndexOfCashierName: Int = getColumnIndexOrThrow(_stmt, "cashierName")
          val _columnIndexOfFoodTruck: Int = getColumnIndexOrThrow(_stmt, "foodTruck")
          val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "openedAt")
          val _columnIndexOfOpeningCash: Int = getColumnIndexOrThrow(_stmt, "openingCash")
          val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
          val _columnIndexOfClosingCash: Int = getColumnIndexOrThrow(_stmt, "closingCash")
          val _columnIndexOfExpectedCash: Int = getColumnIndexOrThrow(_stmt, "expectedCash")
          val _columnIndexOfDifference: Int = getColumnIndexOrThrow(_stmt, "difference")
          val _columnIndexOfIsOpen: Int = getColumnIndexOrThrow(_stmt, "isOpen")
          val _columnIndexOfClosedBy: Int = getColumnIndexOrThrow(_stmt, "closedBy")
          val _columnIndexOfClosingNote: Int = getColumnIndexOrThrow(_stmt, "closingNote")
          val _columnIndexOfLateClosing: Int = getColumnIndexOrThrow(_stmt, "lateClosing")
          val _columnIndexOfCashSales: Int = getColumnIndexOrThrow(_stmt, "cashSales")
          val _columnIndexOfDebitSales: Int = getColumnIndexOrThrow(_stmt, "debitSales")
          val _columnIndexOfCreditSales: Int = getColumnIndexOrThrow(_stmt, "creditSales")
          val _columnIndexOfTransferSales: Int = getColumnIndexOrThrow(_stmt, "transferSales")
          val _columnIndexOfShiftTotalSales: Int = getColumnIndexOrThrow(_stmt, "shiftTotalSales")
          val _columnIndexOfMovementNet: Int = getColumnIndexOrThrow(_stmt, "movementNet")
          val _columnIndexOfCloudSyncPending: Int = getColumnIndexOrThrow(_stmt,
              "cloudSyncPending")
          val _columnIndexOfCloudSyncedAt: Int = getColumnIndexOrThrow(_stmt, "cloudSyncedAt")
          val _columnIndexOfCloudSyncError: Int = getColumnIndexOrThrow(_stmt, "cloudSyncError")
          val _result: CashSession?
          if (_stmt.step()) {
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpUserId: Long
            _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
            val _tmpCashierName: String
            _tmpCashierName = _stmt.getText(_columnIndexOfCashierName)
            val _tmpFoodTruck: String
            _tmpFoodTruck = _stmt.getText(_columnIndexOfFoodTruck)
            val _tmpOpenedAt: Long
            _tmpOpenedAt = _stmt.getLong(_columnIndexOfOpenedAt)
            val _tmpOpeningCash: Int
            // toInt keeps only the low 32 bits. A stored 3000000000 would come back as
            // -1294967296.
            _tmpOpeningCash = _stmt.getLong(_columnIndexOfOpeningCash).toInt()
            val _tmpClosedAt: Long?
            if (_stmt.isNull(_columnIndexOfClosedAt)) {
              _tmpClosedAt = null
            } else {
              _tmpClosedAt = _stmt.getLong(_columnIndexOfClosedAt)
            }
            val _tmpClosingCash: Int?
            if (_stmt.isNull(_columnIndexOfClosingCash)) {
              _tmpClosingCash = null
            } else {
              _tmpClosingCash = _stmt.getLong(_columnIndexOfClosingCash).toInt()
            }
            val _tmpExpectedCash: Int?
            if (_stmt.isNull(_columnIndexOfExpectedCash)) {
              _tmpExpectedCash = null
            } else {
              _tmpExpectedCash = _stmt.getLong(_columnIndexOfExpectedCash).toInt()
            }
            val _tmpDifference: Int?
            if (_stmt.isNull(_columnIndexOfDifference)) {
              _tmpDifference = null
            } else {
              _tmpDifference = _stmt.getLong(_columnIndexOfDifference).toInt()
            }
            val _tmpIsOpen: Boolean
            val _tmp: Int
            // SQLite has no boolean type. Any nonzero value, such as 1 or 2, becomes true, and
            // only 0 becomes false.
            _tmp = _stmt.getLong(_columnIndexOfIsOpen).toInt()
            _tmpIsOpen = _tmp != 0
            val _tmpClosedBy: String?
            if (_stmt.isNull(_columnIndexOfClosedBy)) {
              _tmpClosedBy = null
            } else {
              _tmpClosedBy = _stmt.getText(_columnIndexOfClosedBy)
            }
            val _tmpClosingNote: String?
            if (_stmt.isNull(_columnIndexOfClosingNote)) {
              _tmpClosingNote = null
            } else {
              _tmpClosingNote = _stmt.getText(_columnIndexOfClosingNote)
            }
            val _tmpLateClosing: Boolean
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfLateClosing).toInt()
            _tmpLateClosing = _tmp_1 != 0
            // The sales and movement totals keep NULL as null, so a missing total stays distinct
            // from a real total of 0.
            val _tmpCashSales: Int?
            if (_stmt.isNull(_columnIndexOfCashSales)) {
              _tmpCashSales = null
            } else {
              _tmpCashSales = _stmt.getLong(_columnIndexOfCashSales).toInt()
            }
            val _tmpDebitSales: Int?
            if (_stmt.isNull(_columnIndexOfDebitSales)) {
              _tmpDebitSales = null
            } else {
              _tmpDebitSales = _stmt.getLong(_columnIndexOfDebitSales).toInt()
            }
            val _tmpCreditSales: Int?
            if (_stmt.isNull(_columnIndexOfCreditSales)) {
              _tmpCreditSales = null
            } else {
              _tmpCreditSales = _stmt.getLong(_columnIndexOfCreditSales).toInt()
            }
            val _tmpTransferSales: Int?
            if (_stmt.isNull(_columnIndexOfTransferSales)) {
              _tmpTransferSales = null
            } else {
              _tmpTransferSales = _stmt.getLong(_columnIndexOfTransferSales).toInt()
            }
            val _tmpShiftTotalSales: Int?
            if (_stmt.isNull(_columnIndexOfShiftTotalSales)) {
              _tmpShiftTotalSales = null
            } else {
              _tmpShiftTotalSales = _stmt.getLong(_columnIndexOfShiftTotalSales).toInt()
            }
            val _tmpMovementNet: Int?
            if (_stmt.isNull(_columnIndexOfMovementNet)) {
              _tmpMovementNet = null
            } else {
              _tmpMovementNet = _stmt.getLong(_columnIndexOfMovementNet).toInt()
            }
            val _tmpCloudSyncPending: Boolean
            val _tmp_2: Int
            _tmp_2 = _stmt.getLong(_columnIndexOfCloudSyncPending).toInt()
            _tmpCloudSyncPending = _tmp_2 != 0
            val _tmpCloudSyncedAt: Long?
            if (_stmt.isNull(_columnIndexOfCloudSyncedAt)) {
              _tmpCloudSyncedAt = null
            } else {
              _tmpCloudSyncedAt = _stmt.getLong(_columnIndexOfCloudSyncedAt)
            }
            val _tmpCloudSyncError: String?
            if (_stmt.isNull(_columnIndexOfCloudSyncError)) {
              _tmpCloudSyncError = null
            } else {
              _tmpCloudSyncError = _stmt.getText(_columnIndexOfCloudSyncError)
            }
            // All values are read before the object is built. Named arguments tie each value to
            // its parameter regardless of the constructor's parameter order.
            _result =
                CashSession(id = _tmpId,
                userId = _tmpUserId,
                cashierName = _tmpCashierName,
                foodTruck = _tmpFoodTruck,
                openedAt = _tmpOpenedAt,
                openingCash = _tmpOpeningCash,
                closedAt = _tmpClosedAt,
                closingCash = _tmpClosingCash,
                expectedCash = _tmpExpectedCash,
                difference = _tmpDifference,
                isOpen = _tmpIsOpen,
                closedBy = _tmpClosedBy,
                closingNote = _tmpClosingNote,
                lateClosing = _tmpLateClosing,
                cashSales = _tmpCashSales,
                debitSales = _tmpDebitSales,
                creditSales = _tmpCreditSales,
                transferSales = _tmpTransferSales,
                shiftTotalSales = _tmpShiftTotalSales,
                movementNet = _tmpMovementNet,
                cloudSyncPending = _tmpCloudSyncPending,
                cloudSyncedAt = _tmpCloudSyncedAt,
                cloudSyncError = _tmpCloudSyncError)
          } else {
            _result = null
          }
          // Returning from inside try still runs the finally block, so the statement is closed
          // before the caller receives the result.
          return _result
      } finally {
        // This runs on every path, including a missing column, a failed bind or a read error, so
        // the prepared statement is always released.
        _stmt.close()
      }
  }
}
