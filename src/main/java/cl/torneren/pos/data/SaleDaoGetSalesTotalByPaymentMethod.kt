/*
 * Binds foodTruck, paymentMethod and startTime to the query's three parameters in that order. It
 * returns the first column of the first row as an Int, or 0 when no row comes back, and closes the
 * statement in finally.
 */
package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun SaleDao_Impl.getSalesTotalByPaymentMethod(
    connection: SQLiteConnection,
    _sql: String,
    foodTruck: String,
    paymentMethod: String,
    startTime: Long,
): Int {
  val _statement: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, foodTruck)
    _argIndex = 2
    _statement.bindText(_argIndex, paymentMethod)
    _argIndex = 3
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
