/*
 * Binds foodTruck then startTime and returns the first row's first column narrowed to Int, or 0
 * when the query yields no row; the statement is closed even if reading throws.
 */
package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun SaleDao_Impl.getSalesTotalSince(
    connection: SQLiteConnection,
    _sql: String,
    foodTruck: String,
    startTime: Long,
): Int {
  val _statement: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, foodTruck)
    _argIndex = 2
    _statement.bindLong(_argIndex, startTime)
    val _result: Int
    if (_statement.step()) {
      _result = _statement.getLong(0).toInt()
    } else {
      _result = 0
    }
    return _result
  } finally {
    _statement.close()
  }
}
