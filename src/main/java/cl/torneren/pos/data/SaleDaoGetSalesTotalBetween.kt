/*
 * Binds foodTruck, startTime and endTime in that order and returns the first row's first column
 * narrowed to Int, or 0 when no row comes back.
 */
package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun SaleDao_Impl.getSalesTotalBetween(
    connection: SQLiteConnection,
    _sql: String,
    foodTruck: String,
    startTime: Long,
    endTime: Long,
): Int {
  val _statement: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, foodTruck)
    _argIndex = 2
    _statement.bindLong(_argIndex, startTime)
    _argIndex = 3
    _statement.bindLong(_argIndex, endTime)
    val _result: Int
    if (_statement.step()) {
      // Narrowing keeps only the low 32 bits, so a value above 2147483647 wraps negative.
      _result = _statement.getLong(0).toInt()
    } else {
      _result = 0
    }
    return _result
  } finally {
    _statement.close()
  }
}
