/*
 * Executes a caller-supplied SQL write once with fifteen values bound by position, then returns
 * the changed-row count that getTotalChangedRows reports for the connection. Before that single
 * step the statement is prepared and every argument is bound. The finally block closes the
 * statement even when a bind, the step or the row count throws.
 */
package cl.torneren.pos.data

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun finalizeSessionQuery(
    connection: SQLiteConnection,
    sql: String,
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
    id: Long,
    foodTruck: String
): Int {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // The bind positions are fixed from 1 to 15. The sql must list its placeholders in this same
    // order, or values silently land in the wrong columns.
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, closedAt)
    _argIndex = 2
    // Int amounts are widened to Long for binding, so every Int value is stored exactly. For
    // example, -500 binds as -500.
    _stmt.bindLong(_argIndex, countedCash.toLong())
    _argIndex = 3
    _stmt.bindLong(_argIndex, expectedCash.toLong())
    _argIndex = 4
    _stmt.bindLong(_argIndex, difference.toLong())
    _argIndex = 5
    _stmt.bindText(_argIndex, closedBy)
    _argIndex = 6
    // A null closingNote is stored as SQL NULL, not as text, so readers that check isNull get null
    // back.
    if (closingNote == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, closingNote)
    }
    _argIndex = 7
    // The Boolean is stored as an integer, so true binds 1 and false binds 0.
    val _tmp: Int = if (lateClosing) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 8
    _stmt.bindLong(_argIndex, cashSales.toLong())
    _argIndex = 9
    _stmt.bindLong(_argIndex, debitSales.toLong())
    _argIndex = 10
    _stmt.bindLong(_argIndex, creditSales.toLong())
    _argIndex = 11
    _stmt.bindLong(_argIndex, transferSales.toLong())
    _argIndex = 12
    _stmt.bindLong(_argIndex, shiftTotalSales.toLong())
    _argIndex = 13
    _stmt.bindLong(_argIndex, movementNet.toLong())
    // id and foodTruck take the last two positions, 14 and 15. The placeholders that receive them
    // must come after the thirteen value placeholders in the sql.
    _argIndex = 14
    _stmt.bindLong(_argIndex, id)
    _argIndex = 15
    _stmt.bindText(_argIndex, foodTruck)
    _stmt.step()
    return getTotalChangedRows(connection).toInt()
  } finally {
    _stmt.close()
  }
}
