/*
 * Executes a caller-supplied statement with the error text as its first parameter and saleId as
 * its second, stepping once; a null error binds SQL NULL instead of text.
 */
package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun SaleDao_Impl.markCloudSyncFailed(
    connection: SQLiteConnection,
    _sql: String,
    saleId: Long,
    error: String?,
) {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    if (error == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, error)
    }
    _argIndex = 2
    _stmt.bindLong(_argIndex, saleId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
