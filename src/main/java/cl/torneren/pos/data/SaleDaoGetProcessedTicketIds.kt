/*
 * Runs a caller-supplied query with business bound to its first parameter and collects column 0 of
 * every row as text, in row order; no rows give an empty list, and the statement is always closed.
 */
package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun SaleDao_Impl.getProcessedTicketIds(
    connection: SQLiteConnection,
    _sql: String,
    business: String,
): List<String> {
  val _statement: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, business)
    val _result: MutableList<String> = mutableListOf()
    while (_statement.step()) {
      val _item: String
      _item = _statement.getText(0)
      _result.add(_item)
    }
    return _result
  } finally {
    _statement.close()
  }
}
