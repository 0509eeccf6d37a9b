/*
 * Binds foodTruck, paymentMethod, startTime and endTime to the query's four parameters in that
 * order, then returns the first row's first column as an Int, or 0 if there is no row.
 */
package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun SaleDao_Impl.getSalesTotalByPaymentMethodBetween(
    connection: SQLiteConnection,
    _sql: String,
    foodTruck: String,
    paymentMethod: String,
    startTime: Long,
    endTime: Long,
): Int {
  val _statement: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, foodTruck)
    _argIndex = 2
    _statement.bindText(_argIndex, paymentMethod)
    _argIndex = 3
    _statement.bindLong(_argIndex, startTime)
    _argIndex = 4
    _statement.bindLong(_argIndex, endTime)
    val _result: Int
    if (_statement.step()) {
      // Narrowing keeps only the low 32 bits, so 2147483648 becomes -2147483648.
      _result = _statement.getLong(0).toInt()
    } else {
      _result = 0
    }
    return _result
  } finally {
    _statement.close()
  }
}
