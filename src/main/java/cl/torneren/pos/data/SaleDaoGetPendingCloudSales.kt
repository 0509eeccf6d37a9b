/*
 * Runs a caller-supplied query with one integer parameter and maps every returned row into a Sale,
 * keeping row order. Column positions are resolved by name once, before stepping. Each row's
 * sixteen columns are then read, NULL-checked where the Sale field is nullable, and passed
 * positionally to the Sale constructor. The statement is closed in a finally block whether mapping
 * finishes or throws, and an empty result yields an empty list.
 */
package cl.torneren.pos.data

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import cl.torneren.pos.model.Sale

internal fun SaleDao_Impl.getPendingCloudSales(
    connection: SQLiteConnection,
    _sql: String,
    limit: Int,
): List<Sale> {
  val _statement: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // The limit goes to the query's first placeholder and is widened to Long, because integers are
    // bound as 64-bit values.
    _statement.bindLong(_argIndex, limit.toLong())
    // Columns are looked up by name rather than assumed positions, so the SELECT may list them in
    // any order, and a missing column throws before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_statement, "id")
    val _columnIndexOfFoodTruck: Int = getColumnIndexOrThrow(_statement, "foodTruck")
    val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_statement, "orderNumber")
    val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_statement, "customerName")
    val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_statement, "total")
    val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_statement, "paymentMethod")
    val _columnIndexOfDateTime: Int = getColumnIndexOrThrow(_statement, "dateTime")
    val _columnIndexOfCashierName: Int = getColumnIndexOrThrow(_statement, "cashierName")
    val _columnIndexOfCashierCloudId: Int = getColumnIndexOrThrow(_statement, "cashierCloudId")
    val _columnIndexOfCloudSyncPending: Int = getColumnIndexOrThrow(_statement, "cloudSyncPending")
    val _columnIndexOfCloudSyncedAt: Int = getColumnIndexOrThrow(_statement, "cloudSyncedAt")
    val _columnIndexOfCloudSyncError: Int = getColumnIndexOrThrow(_statement, "cloudSyncError")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_statement, "status")
    val _columnIndexOfCancelledAt: Int = getColumnIndexOrThrow(_statement, "cancelledAt")
    val _columnIndexOfCancellationReason: Int = getColumnIndexOrThrow(_statement,
        "cancellationReason")
    val _columnIndexOfCancelledBy: Int = getColumnIndexOrThrow(_statement, "cancelledBy")
    val _result: MutableList<Sale> = mutableListOf()
    // step() returns false once rows run out, so with no rows the body never runs.
    while (_statement.step()) {
      val _item: Sale
      val _tmpId: Long
      _tmpId = _statement.getLong(_columnIndexOfId)
      val _tmpFoodTruck: String
      // Read without a NULL check, as are paymentMethod and status, so the query must never return
      // NULL in these columns.
      _tmpFoodTruck = _statement.getText(_columnIndexOfFoodTruck)
      val _tmpOrderNumber: Int
      // Stored as a 64-bit integer and narrowed to Int, as total is too; a value outside Int range
      // wraps, e.g. 3000000000 becomes -1294967296.
      _tmpOrderNumber = _statement.getLong(_columnIndexOfOrderNumber).toInt()
      val _tmpCustomerName: String?
      if (_statement.isNull(_columnIndexOfCustomerName)) {
        _tmpCustomerName = null
      } else {
        _tmpCustomerName = _statement.getText(_columnIndexOfCustomerName)
      }
      val _tmpTotal: Int
      _tmpTotal = _statement.getLong(_columnIndexOfTotal).toInt()
      val _tmpPaymentMethod: String
      _tmpPaymentMethod = _statement.getText(_columnIndexOfPaymentMethod)
      val _tmpDateTime: Long
      _tmpDateTime = _statement.getLong(_columnIndexOfDateTime)
      val _tmpCashierName: String?
      if (_statement.isNull(_columnIndexOfCashierName)) {
        _tmpCashierName = null
      } else {
        _tmpCashierName = _statement.getText(_columnIndexOfCashierName)
      }
      val _tmpCashierCloudId: String?
      if (_statement.isNull(_columnIndexOfCashierCloudId)) {
        _tmpCashierCloudId = null
      } else {
        _tmpCashierCloudId = _statement.getText(_columnIndexOfCashierCloudId)
      }
      val _tmpCloudSyncPending: Boolean
      val _tmp: Int
      _tmp = _statement.getLong(_columnIndexOfCloudSyncPending).toInt()
      // The flag is stored as an integer: 0 means false and any other value, such as 1 or 2, means
      // true.
      _tmpCloudSyncPending = _tmp != 0
      val _tmpCloudSyncedAt: Long?
      if (_statement.isNull(_columnIndexOfCloudSyncedAt)) {
        _tmpCloudSyncedAt = null
      } else {
        // Timestamps stay Long with no narrowing, unlike orderNumber and total.
        _tmpCloudSyncedAt = _statement.getLong(_columnIndexOfCloudSyncedAt)
      }
      val _tmpCloudSyncError: String?
      if (_statement.isNull(_columnIndexOfCloudSyncError)) {
        _tmpCloudSyncError = null
      } else {
        _tmpCloudSyncError = _statement.getText(_columnIndexOfCloudSyncError)
      }
      val _tmpStatus: String
      _tmpStatus = _statement.getText(_columnIndexOfStatus)
      val _tmpCancelledAt: Long?
      if (_statement.isNull(_columnIndexOfCancelledAt)) {
        _tmpCancelledAt = null
      } else {
        _tmpCancelledAt = _statement.getLong(_columnIndexOfCancelledAt)
      }
      val _tmpCancellationReason: String?
      if (_statement.isNull(_columnIndexOfCancellationReason)) {
        _tmpCancellationReason = null
      } else {
        _tmpCancellationReason = _statement.getText(_columnIndexOfCancellationReason)
      }
      val _tmpCancelledBy: String?
      if (_statement.isNull(_columnIndexOfCancelledBy)) {
        _tmpCancelledBy = null
      } else {
        _tmpCancelledBy = _statement.getText(_columnIndexOfCancelledBy)
      }
      // Arguments are positional and must match Sale's parameter order; same-typed neighbours such
      // as cloudSyncedAt and cancelledAt (both Long?) would swap without any compile error if the
      // order drifted.
      _item =
          Sale(_tmpId,_tmpFoodTruck,_tmpOrderNumber,_tmpCustomerName,_tmpTotal,_tmpPaymentMethod,_tmpDateTime,_tmpCashierName,_tmpCashierCloudId,_tmpCloudSyncPending,_tmpCloudSyncedAt,_tmpCloudSyncError,_tmpStatus,_tmpCancelledAt,_tmpCancellationReason,_tmpCancelledBy)
      _result.add(_item)
    }
    return _result
  } finally {
    // Runs even when a read or the constructor throws, so the statement is released on every path.
    _statement.close()
  }
}
