/*
 * Binds business then ticketId and returns the first row's first column as a Long. An empty result
 * and a NULL value both give null, so callers cannot tell them apart; any later rows are ignored.
 */
package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun SaleDao_Impl.getProcessedTicketSale(
    connection: SQLiteConnection,
    _sql: String,
    business: String,
    ticketId: String,
): Long? {
  val _statement: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, business)
    _argIndex = 2
    _statement.bindText(_argIndex, ticketId)
    val _result: Long?
    if (_statement.step()) {
      if (_statement.isNull(0)) {
        _result = null
      } else {
        _result = _statement.getLong(0)
      }
    } else {
      _result = null
    }
    return _result
  } finally {
    _statement.close()
  }
}
