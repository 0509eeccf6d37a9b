/*
 * Stores and reads point-of-sale records in the sales, sale_items and processed_tickets tables
 * through a Room database. Three insert adapters bind entity fields to numbered parameters in
 * column order. Insert methods run those adapters on a writable connection inside a transaction,
 * and insertSaleWithItems puts the interface's own multi-step insert under one transaction. Reads
 * prepare a statement, bind arguments, step through the rows and close the statement in a finally
 * block; several pass their SQL and arguments to same-named package functions that take the
 * connection first. Cloud sync state lives in three sales columns: getPendingCloudSales selects
 * rows with the flag set and no error, markCloudSynced clears both, markCloudSyncFailed records an
 * error, and cancelSale queues a completed sale again.
 */
package cl.torneren.pos.data

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cl.torneren.pos.model.ProcessedTicket
import cl.torneren.pos.model.Sale
import cl.torneren.pos.model.SaleItem

/**
 * Written by hand in the shape Room's compiler gives it. Each method runs the SQL of its @Query in
 * SaleDao, through the SaleDao*.kt fragment where one exists.
 */
internal class SaleDao_Impl(
  private val __db: RoomDatabase,
) : SaleDao {
  /**
   * The bind order must match the column list in createQuery, positions 1 to 16, so adding or
   * moving a column means changing both together; the same rule holds for the two adapters below.
   */
  private val __insertAdapterOfSale: EntityInsertAdapter<Sale> = object : EntityInsertAdapter<Sale>() {
    // nullif(?, 0) binds NULL instead of an id of 0, so a new Sale built with id 0 does not insert
    // a literal 0; any other id is kept as given. OR ABORT makes a constraint violation fail the
    // statement with an exception.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `sales` (`id`,`foodTruck`,`orderNumber`,`customerName`,`total`,`paymentMethod`,`dateTime`,`cashierName`,`cashierCloudId`,`cloudSyncPending`,`cloudSyncedAt`,`cloudSyncError`,`status`,`cancelledAt`,`cancellationReason`,`cancelledBy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Sale) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.foodTruck)
      statement.bindLong(3, entity.orderNumber.toLong())
      bindNullableText(statement, 4, entity.customerName)
      // orderNumber and total are Ints widened to Long for binding; getAllSales narrows them back
      // with toInt().
      statement.bindLong(5, entity.total.toLong())
      statement.bindText(6, entity.paymentMethod)
      statement.bindLong(7, entity.dateTime)
      bindNullableText(statement, 8, entity.cashierName)
      bindNullableText(statement, 9, entity.cashierCloudId)
      // The Boolean is stored as 1 or 0; getAllSales reads any non-zero value as true.
      statement.bindLong(10, if (entity.cloudSyncPending) 1L else 0L)
      // Nullable fields go through bindNullableLong and bindNullableText, which bind SQL NULL when
      // the field is null.
      bindNullableLong(statement, 11, entity.cloudSyncedAt)
      bindNullableText(statement, 12, entity.cloudSyncError)
      // status is bound as given; the total queries skip 'CANCELLED', and cancelSale only changes
      // rows whose status is 'COMPLETED'.
      statement.bindText(13, entity.status)
      bindNullableLong(statement, 14, entity.cancelledAt)
      bindNullableText(statement, 15, entity.cancellationReason)
      bindNullableText(statement, 16, entity.cancelledBy)
    }
  }

  private val __insertAdapterOfSaleItem: EntityInsertAdapter<SaleItem> = object : EntityInsertAdapter<SaleItem>() {
    // An id of 0 becomes NULL, as for sales. saleId is bound as given, so callers need the sale's
    // id from insertSale before building the items.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `sale_items` (`id`,`saleId`,`productId`,`cloudProductId`,`productName`,`quantity`,`unitPrice`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SaleItem) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.saleId)
      statement.bindLong(3, entity.productId.toLong())
      bindNullableText(statement, 4, entity.cloudProductId)
      statement.bindText(5, entity.productName)
      statement.bindLong(6, entity.quantity.toLong())
      statement.bindLong(7, entity.unitPrice.toLong())
    }
  }

  private val __insertAdapterOfProcessedTicket: EntityInsertAdapter<ProcessedTicket> = object : EntityInsertAdapter<ProcessedTicket>() {
    // processed_tickets has no id column, so every value is bound as given; a row that breaks a
    // table constraint throws under OR ABORT and is not replaced.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `processed_tickets` (`business`,`ticketId`,`saleId`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ProcessedTicket) {
      statement.bindText(1, entity.business)
      statement.bindText(2, entity.ticketId)
      statement.bindLong(3, entity.saleId)
    }
  }

  /**
   * insertAndReturnId returns the inserted row's rowid, so a sale built with id 0 gets back its
   * assigned id.
   */
  public override suspend fun insertSale(sale: Sale): Long = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfSale.insertAndReturnId(_connection, sale)
  }

  /**
   * Every item goes through the same adapter on one connection inside one transaction, so an
   * exception on any item leaves none of the list inserted; an empty list inserts nothing.
   */
  public override suspend fun insertSaleItems(items: List<SaleItem>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSaleItem.insert(_connection, items)
  }

  public override suspend fun insertProcessedTicket(ticket: ProcessedTicket): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProcessedTicket.insert(_connection, ticket)
  }

  /**
   * The interface's default body runs inside performInTransactionSuspending, so all the inserts it
   * makes commit together, or none are kept if one throws. Calling insertSale and insertSaleItems
   * separately runs two transactions and gives no such guarantee.
   */
  public override suspend fun insertSaleWithItems(
    sale: Sale,
    items: List<SaleItem>,
    ticketId: String?,
  ): Long = performInTransactionSuspending(__db) {
    super.insertSaleWithItems(sale, items, ticketId)
  }

  /**
   * Read-only and outside a transaction; the match needs business and ticketId together.
   */
  public override suspend fun getProcessedTicketSale(business: String, ticketId: String): Long? =
      performSuspending(__db, true, false) { _connection ->
    getProcessedTicketSale(_connection,
        "SELECT saleId FROM processed_tickets WHERE business = ? AND ticketId = ?", business, ticketId)
  }

  /**
   * Returns ticket ids for this business only; a ticket with the same id under another business is
   * not included.
   */
  public override suspend fun getProcessedTicketIds(business: String): List<String> =
      performSuspending(__db, true, false) { _connection ->
    getProcessedTicketIds(_connection, "SELECT ticketId FROM processed_tickets WHERE business = ?",
        business)
  }

  /**
   * COUNT(*) always yields one row, so the else 0 only covers a step that finds none. fromTime is
   * inclusive, and cancelled sales are counted because the query has no status filter.
   */
  public override suspend fun countSalesSince(foodTruck: String, fromTime: Long): Int =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement =
        _connection.prepare("SELECT COUNT(*) FROM sales WHERE foodTruck = ? AND dateTime >= ?")
    // The finally block closes the prepared statement even when binding or stepping throws.
    try {
      _stmt.bindText(1, foodTruck)
      _stmt.bindLong(2, fromTime)
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAllSales(): List<Sale> = performSuspending(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM sales ORDER BY dateTime ASC")
    try {
      // Indexes are looked up by column name once, before the loop, so the column order of SELECT
      // * does not matter; a column that is absent throws here instead of filling the wrong field.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfFoodTruck: Int = getColumnIndexOrThrow(_stmt, "foodTruck")
      val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
      val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
      val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
      val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
      val _columnIndexOfDateTime: Int = getColumnIndexOrThrow(_stmt, "dateTime")
      val _columnIndexOfCashierName: Int = getColumnIndexOrThrow(_stmt, "cashierName")
      val _columnIndexOfCashierCloudId: Int = getColumnIndexOrThrow(_stmt, "cashierCloudId")
      val _columnIndexOfCloudSyncPending: Int = getColumnIndexOrThrow(_stmt, "cloudSyncPending")
      val _columnIndexOfCloudSyncedAt: Int = getColumnIndexOrThrow(_stmt, "cloudSyncedAt")
      val _columnIndexOfCloudSyncError: Int = getColumnIndexOrThrow(_stmt, "cloudSyncError")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfCancelledAt: Int = getColumnIndexOrThrow(_stmt, "cancelledAt")
      val _columnIndexOfCancellationReason: Int = getColumnIndexOrThrow(_stmt, "cancellationReason")
      val _columnIndexOfCancelledBy: Int = getColumnIndexOrThrow(_stmt, "cancelledBy")
      val _result: MutableList<Sale> = mutableListOf()
      while (_stmt.step()) {
        // Arguments follow the Sale constructor's positional order. Nullable columns go through
        // nullableText and nullableLong, so SQL NULL becomes Kotlin null.
        _result.add(Sale(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfFoodTruck),
            _stmt.getLong(_columnIndexOfOrderNumber).toInt(), nullableText(_stmt, _columnIndexOfCustomerName),
            _stmt.getLong(_columnIndexOfTotal).toInt(), _stmt.getText(_columnIndexOfPaymentMethod),
            _stmt.getLong(_columnIndexOfDateTime), nullableText(_stmt, _columnIndexOfCashierName),
            nullableText(_stmt, _columnIndexOfCashierCloudId), _stmt.getLong(_columnIndexOfCloudSyncPending) != 0L,
            nullableLong(_stmt, _columnIndexOfCloudSyncedAt), nullableText(_stmt, _columnIndexOfCloudSyncError),
            _stmt.getText(_columnIndexOfStatus), nullableLong(_stmt, _columnIndexOfCancelledAt),
            nullableText(_stmt, _columnIndexOfCancellationReason), nullableText(_stmt, _columnIndexOfCancelledBy)))
      }
      // An empty table yields an empty list, ordered oldest first otherwise.
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getItemsForSale(saleId: Long): List<SaleItem> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM sale_items WHERE saleId = ?")
    // The parameter is bound before the column indexes are read; both need only the prepared
    // statement. There is no ORDER BY, so the items come back in no specified order.
    try {
      _stmt.bindLong(1, saleId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSaleId: Int = getColumnIndexOrThrow(_stmt, "saleId")
      val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
      val _columnIndexOfCloudProductId: Int = getColumnIndexOrThrow(_stmt, "cloudProductId")
      val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
      val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
      val _columnIndexOfUnitPrice: Int = getColumnIndexOrThrow(_stmt, "unitPrice")
      val _result: MutableList<SaleItem> = mutableListOf()
      while (_stmt.step()) {
        _result.add(SaleItem(_stmt.getLong(_columnIndexOfId), _stmt.getLong(_columnIndexOfSaleId),
            _stmt.getLong(_columnIndexOfProductId).toInt(), nullableText(_stmt, _columnIndexOfCloudProductId),
            _stmt.getText(_columnIndexOfProductName), _stmt.getLong(_columnIndexOfQuantity).toInt(),
            _stmt.getLong(_columnIndexOfUnitPrice).toInt()))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * COALESCE turns the NULL sum of no matching rows into 0. Cancelled sales are left out, and
   * startTime is inclusive.
   */
  public override suspend fun getSalesTotalSince(foodTruck: String, startTime: Long): Int =
      performSuspending(__db, true, false) { _connection ->
    getSalesTotalSince(_connection,
        "SELECT COALESCE(SUM(total), 0) FROM sales WHERE foodTruck = ? AND status != 'CANCELLED' AND dateTime >= ?",
        foodTruck, startTime)
  }

  /**
   * The window is half-open: with startTime 1000 and endTime 2000, a sale at 2000 is not counted
   * here but falls in a window that starts at 2000, so adjacent windows never count it twice.
   */
  public override suspend fun getSalesTotalBetween(
    foodTruck: String,
    startTime: Long,
    endTime: Long,
  ): Int = performSuspending(__db, true, false) { _connection ->
    getSalesTotalBetween(_connection,
        "SELECT COALESCE(SUM(total), 0) FROM sales WHERE foodTruck = ? AND status != 'CANCELLED' AND dateTime >= ? AND dateTime < ?",
        foodTruck, startTime, endTime)
  }

  /**
   * Adds an exact paymentMethod match to getSalesTotalSince, so summing this over every distinct
   * paymentMethod gives getSalesTotalSince for the same start.
   */
  public override suspend fun getSalesTotalByPaymentMethod(
    foodTruck: String,
    paymentMethod: String,
    startTime: Long,
  ): Int = performSuspending(__db, true, false) { _connection ->
    getSalesTotalByPaymentMethod(_connection,
        "SELECT COALESCE(SUM(total), 0) FROM sales WHERE foodTruck = ? AND paymentMethod = ? AND status != 'CANCELLED' AND dateTime >= ?",
        foodTruck, paymentMethod, startTime)
  }

  /**
   * Combines the paymentMethod filter with the half-open window of getSalesTotalBetween.
   */
  public override suspend fun getSalesTotalByPaymentMethodBetween(
    foodTruck: String,
    paymentMethod: String,
    startTime: Long,
    endTime: Long,
  ): Int = performSuspending(__db, true, false) { _connection ->
    getSalesTotalByPaymentMethodBetween(_connection,
        "SELECT COALESCE(SUM(total), 0) FROM sales WHERE foodTruck = ? AND paymentMethod = ? AND status != 'CANCELLED' AND dateTime >= ? AND dateTime < ?",
        foodTruck, paymentMethod, startTime, endTime)
  }

  /**
   * Counts every sale of the truck in [startOfDay, endOfDay), cancelled ones included: three sales
   * already that day give 4, and an empty day gives 1.
   */
  public override suspend fun getNextOrderNumber(
    foodTruck: String,
    startOfDay: Long,
    endOfDay: Long,
  ): Int = performSuspending(__db, true, false) { _connection ->
    // The same three parameters as the half-open total, so that fragment runs it.
    getSalesTotalBetween(_connection,
        "SELECT COUNT(*) + 1 FROM sales WHERE foodTruck = ? AND dateTime >= ? AND dateTime < ?",
        foodTruck, startOfDay, endOfDay)
  }

  /**
   * Returns only rows still pending with no recorded error, oldest first and at most limit of
   * them. A sale given an error by markCloudSyncFailed stays pending but drops out of this list
   * until markCloudSynced or cancelSale clears the error.
   */
  public override suspend fun getPendingCloudSales(limit: Int): List<Sale> =
      performSuspending(__db, true, false) { _connection ->
    getPendingCloudSales(_connection,
        "SELECT * FROM sales WHERE cloudSyncPending = 1 AND cloudSyncError IS NULL ORDER BY dateTime ASC LIMIT ?",
        limit)
  }

  /**
   * One statement sets the sync time and clears both the pending flag and the error. An id with no
   * row changes nothing and raises no error.
   */
  public override suspend fun markCloudSynced(saleId: Long, syncedAt: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(
        "UPDATE sales SET cloudSyncedAt = ?, cloudSyncPending = 0, cloudSyncError = null WHERE id = ?")
    try {
      _stmt.bindLong(1, syncedAt)
      _stmt.bindLong(2, saleId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only cloudSyncError is written, and cloudSyncPending keeps its value. The package function
   * receives saleId before error, the reverse of the placeholder order in the SQL.
   */
  public override suspend fun markCloudSyncFailed(saleId: Long, error: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    markCloudSyncFailed(_connection, "UPDATE sales SET cloudSyncError = ? WHERE id = ?", saleId, error)
  }

  /**
   * Only a sale with status 'COMPLETED' changes, so a second cancel or an unknown id changes no
   * row. The update also clears cloudSyncedAt and cloudSyncError and sets cloudSyncPending to 1,
   * so getPendingCloudSales returns the cancelled sale again.
   */
  public override suspend fun cancelSale(
    saleId: Long,
    cancelledAt: Long,
    reason: String,
    cancelledBy: String?,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(
        "UPDATE sales SET status = 'CANCELLED', cancelledAt = ?, cancellationReason = ?, cancelledBy = ?, cloudSyncedAt = NULL, cloudSyncPending = 1, cloudSyncError = NULL WHERE id = ? AND status = 'COMPLETED'")
    try {
      _stmt.bindLong(1, cancelledAt)
      _stmt.bindText(2, reason)
      // cancelledBy may be null, but reason is always bound as text.
      bindNullableText(_stmt, 3, cancelledBy)
      _stmt.bindLong(4, saleId)
      _stmt.step()
      // Read after step on the same connection, so this counts the UPDATE just run: 1 when the
      // sale was cancelled, 0 otherwise. That count is the value the caller receives.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}

/**
 * Shared by the adapters and statements above: a null value binds SQL NULL, and any other value
 * binds the typed value at the same 1-based index.
 */
internal fun bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
  if (value == null) statement.bindNull(index) else statement.bindText(index, value)
}

internal fun bindNullableLong(statement: SQLiteStatement, index: Int, value: Long?) {
  if (value == null) statement.bindNull(index) else statement.bindLong(index, value)
}

/**
 * isNull is checked first, so a NULL column comes back as Kotlin null.
 */
internal fun nullableText(statement: SQLiteStatement, index: Int): String? =
    if (statement.isNull(index)) null else statement.getText(index)

internal fun nullableLong(statement: SQLiteStatement, index: Int): Long? =
    if (statement.isNull(index)) null else statement.getLong(index)
