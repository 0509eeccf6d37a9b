/*
 * Creates, drops and checks the SQLite schema of the database: five tables (sales, sale items,
 * users, cash sessions and processed tickets) plus Room's master table. Room calls createAllTables
 * on a new file and dropAllTables when it rebuilds the file destructively. It runs the pre- and
 * post-migrate hooks around migration steps, calls onValidateSchema after creating or migrating
 * the file, and calls onOpen once the connection is ready. The DDL in createAllTables, the
 * expected TableInfo values in onValidateSchema and the hashes in the companion describe one
 * schema and must change together, or an otherwise working file is rejected.
 */
package cl.torneren.pos.data

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.dropFtsSyncTriggers
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Hands VERSION and both identity hashes to RoomOpenDelegate, which compares them with what the
 * opened file stores to decide whether to create it, migrate it or reject it; database is kept
 * only so that onOpen can start its invalidation tracker.
 */
internal class TornerenOpenDelegate(
  private val database: TornerenDatabase_Impl,
) : RoomOpenDelegate(VERSION, IDENTITY_HASH, LEGACY_IDENTITY_HASH) {
  /**
   * Runs each CREATE in order on the given connection; IF NOT EXISTS means a table that is already
   * present is left as it is, even if its columns differ, so schema changes need a migration plus
   * a VERSION bump rather than an edit here alone.
   */
  public override suspend fun createAllTables(connection: SQLiteConnection) {
    // The NOT NULL flags and types here must match the Column entries built for sales in
    // onValidateSchema; AUTOINCREMENT makes SQLite never reuse an id, even after the row with the
    // highest id is deleted.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `sales` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `foodTruck` TEXT NOT NULL, `orderNumber` INTEGER NOT NULL, `customerName` TEXT, `total` INTEGER NOT NULL, `paymentMethod` TEXT NOT NULL, `dateTime` INTEGER NOT NULL, `cashierName` TEXT, `cashierCloudId` TEXT, `cloudSyncPending` INTEGER NOT NULL, `cloudSyncedAt` INTEGER, `cloudSyncError` TEXT, `status` TEXT NOT NULL, `cancelledAt` INTEGER, `cancellationReason` TEXT, `cancelledBy` TEXT)")
    // saleId is a plain INTEGER with no FOREIGN KEY clause, so SQLite neither checks that it names
    // an existing sales row nor removes items when a sale is deleted.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `sale_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `saleId` INTEGER NOT NULL, `productId` INTEGER NOT NULL, `cloudProductId` TEXT, `productName` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `unitPrice` INTEGER NOT NULL)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `pin` TEXT NOT NULL, `active` INTEGER NOT NULL)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `cash_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `cashierName` TEXT NOT NULL, `foodTruck` TEXT NOT NULL, `openedAt` INTEGER NOT NULL, `openingCash` INTEGER NOT NULL, `closedAt` INTEGER, `closingCash` INTEGER, `expectedCash` INTEGER, `difference` INTEGER, `isOpen` INTEGER NOT NULL, `closedBy` TEXT, `closingNote` TEXT, `lateClosing` INTEGER NOT NULL, `cashSales` INTEGER, `debitSales` INTEGER, `creditSales` INTEGER, `transferSales` INTEGER, `shiftTotalSales` INTEGER, `movementNet` INTEGER, `cloudSyncPending` INTEGER NOT NULL, `cloudSyncedAt` INTEGER, `cloudSyncError` TEXT)")
    // The composite key makes the pair unique rather than either column alone: ("A","T1") and
    // ("A","T2") can coexist, but a second ("A","T1") insert fails with a constraint error unless
    // the statement uses a conflict clause.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `processed_tickets` (`business` TEXT NOT NULL, `ticketId` TEXT NOT NULL, `saleId` INTEGER NOT NULL, PRIMARY KEY(`business`, `ticketId`))")
    // Room reads this table on open to compare the stored hash with IDENTITY_HASH; it is created
    // here alongside the entity tables so that a fresh file is already stamped.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    // INSERT OR REPLACE on the fixed id 42 keeps exactly one row, so re-running this overwrites
    // rather than duplicates; the literal must equal IDENTITY_HASH in the companion.
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9e97488ee4f579ee2f3859b6c6219afd')")
  }

  /**
   * Removes only the five entity tables; room_master_table is not dropped, and its single row is
   * simply overwritten when createAllTables runs again. None of the tables declares foreign keys,
   * so the drop order does not matter.
   */
  public override suspend fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `sales`")
    connection.execSQL("DROP TABLE IF EXISTS `sale_items`")
    connection.execSQL("DROP TABLE IF EXISTS `users`")
    connection.execSQL("DROP TABLE IF EXISTS `cash_sessions`")
    connection.execSQL("DROP TABLE IF EXISTS `processed_tickets`")
  }

  public override suspend fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Runs on every open, not just creation, so the invalidation tracker that notifies observers of
   * table changes is set up on each connection Room hands over.
   */
  public override suspend fun onOpen(connection: SQLiteConnection) {
    database.initInvalidationTracker(connection)
  }

  /**
   * Clears Room's FTS content-sync triggers before any migration step runs, so they are not left
   * pointing at tables a migration alters or recreates.
   */
  public override suspend fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  public override suspend fun onPostMigrate(connection: SQLiteConnection) {
  }

  public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
    val _columnsSales: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // The arguments are name, declared type, NOT NULL flag, position in the primary key (0 means
    // not part of it, 1 is the first key column), default value and origin; a mismatch in any
    // compared field fails validation.
    _columnsSales.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("foodTruck", TableInfo.Column("foodTruck", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("orderNumber", TableInfo.Column("orderNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("customerName", TableInfo.Column("customerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("total", TableInfo.Column("total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("dateTime", TableInfo.Column("dateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("cashierName", TableInfo.Column("cashierName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("cashierCloudId", TableInfo.Column("cashierCloudId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("cloudSyncPending", TableInfo.Column("cloudSyncPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("cloudSyncedAt", TableInfo.Column("cloudSyncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("cloudSyncError", TableInfo.Column("cloudSyncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("cancelledAt", TableInfo.Column("cancelledAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("cancellationReason", TableInfo.Column("cancellationReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSales.put("cancelledBy", TableInfo.Column("cancelledBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // These sets are empty, so the file must also have no foreign keys or indices on sales; adding
    // an index through a migration without also listing it here makes the comparison fail.
    val _foreignKeysSales: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesSales: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoSales: TableInfo = TableInfo("sales", _columnsSales, _foreignKeysSales, _indicesSales)
    val _existingSales: TableInfo = read(connection, "sales")
    // TableInfo equality compares the table name, the columns by name and the foreign-key and
    // index sets; if a migration forgets, for example, to make cancelledBy nullable, that column's
    // NOT NULL flag differs and this branch returns.
    if (!_infoSales.equals(_existingSales)) {
      // The message names the table and its entity class, then prints the expected and found
      // TableInfo on separate lines; trimMargin strips everything up to each leading | character
      // so the text has no source indentation.
      return RoomOpenDelegate.ValidationResult(false, """
          |sales(cl.torneren.pos.model.Sale).
          | Expected:
          |""".trimMargin() + _infoSales + """
          |
          | Found:
          |""".trimMargin() + _existingSales)
    }
    val _columnsSaleItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsSaleItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSaleItems.put("saleId", TableInfo.Column("saleId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSaleItems.put("productId", TableInfo.Column("productId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSaleItems.put("cloudProductId", TableInfo.Column("cloudProductId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSaleItems.put("productName", TableInfo.Column("productName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSaleItems.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSaleItems.put("unitPrice", TableInfo.Column("unitPrice", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysSaleItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesSaleItems: MutableSet<TableInfo.Index> = mutableSetOf()
    // Same check as for sales: one Column per sale_items field with no foreign keys or indices, so
    // the saleId link to sales exists only as a value, not as a schema rule.
    val _infoSaleItems: TableInfo = TableInfo("sale_items", _columnsSaleItems, _foreignKeysSaleItems, _indicesSaleItems)
    val _existingSaleItems: TableInfo = read(connection, "sale_items")
    if (!_infoSaleItems.equals(_existingSaleItems)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |sale_items(cl.torneren.pos.model.SaleItem).
          | Expected:
          |""".trimMargin() + _infoSaleItems + """
          |
          | Found:
          |""".trimMargin() + _existingSaleItems)
    }
    val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsUsers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsUsers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsUsers.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsUsers.put("pin", TableInfo.Column("pin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsUsers.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
    val _existingUsers: TableInfo = read(connection, "users")
    if (!_infoUsers.equals(_existingUsers)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |users(cl.torneren.pos.model.User).
          | Expected:
          |""".trimMargin() + _infoUsers + """
          |
          | Found:
          |""".trimMargin() + _existingUsers)
    }
    // cash_sessions has the most columns; the nullable ones (closedAt, closingCash, the per-method
    // sales totals and others) must stay nullable here and in the CREATE statement, or every
    // existing file fails validation.
    val _columnsCashSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsCashSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("cashierName", TableInfo.Column("cashierName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("foodTruck", TableInfo.Column("foodTruck", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("openedAt", TableInfo.Column("openedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("openingCash", TableInfo.Column("openingCash", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("closedAt", TableInfo.Column("closedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("closingCash", TableInfo.Column("closingCash", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("expectedCash", TableInfo.Column("expectedCash", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("difference", TableInfo.Column("difference", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("isOpen", TableInfo.Column("isOpen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("closedBy", TableInfo.Column("closedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("closingNote", TableInfo.Column("closingNote", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("lateClosing", TableInfo.Column("lateClosing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("cashSales", TableInfo.Column("cashSales", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("debitSales", TableInfo.Column("debitSales", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("creditSales", TableInfo.Column("creditSales", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("transferSales", TableInfo.Column("transferSales", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("shiftTotalSales", TableInfo.Column("shiftTotalSales", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("movementNet", TableInfo.Column("movementNet", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("cloudSyncPending", TableInfo.Column("cloudSyncPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("cloudSyncedAt", TableInfo.Column("cloudSyncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCashSessions.put("cloudSyncError", TableInfo.Column("cloudSyncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysCashSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesCashSessions: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoCashSessions: TableInfo = TableInfo("cash_sessions", _columnsCashSessions, _foreignKeysCashSessions, _indicesCashSessions)
    val _existingCashSessions: TableInfo = read(connection, "cash_sessions")
    if (!_infoCashSessions.equals(_existingCashSessions)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |cash_sessions(cl.torneren.pos.model.CashSession).
          | Expected:
          |""".trimMargin() + _infoCashSessions + """
          |
          | Found:
          |""".trimMargin() + _existingCashSessions)
    }
    val _columnsProcessedTickets: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // business and ticketId have primary-key positions 1 and 2, matching the order in PRIMARY
    // KEY(`business`, `ticketId`); swapping them in either place changes the expected key order
    // and fails the comparison.
    _columnsProcessedTickets.put("business", TableInfo.Column("business", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProcessedTickets.put("ticketId", TableInfo.Column("ticketId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProcessedTickets.put("saleId", TableInfo.Column("saleId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysProcessedTickets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesProcessedTickets: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoProcessedTickets: TableInfo = TableInfo("processed_tickets", _columnsProcessedTickets, _foreignKeysProcessedTickets, _indicesProcessedTickets)
    val _existingProcessedTickets: TableInfo = read(connection, "processed_tickets")
    if (!_infoProcessedTickets.equals(_existingProcessedTickets)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |processed_tickets(cl.torneren.pos.model.ProcessedTicket).
          | Expected:
          |""".trimMargin() + _infoProcessedTickets + """
          |
          | Found:
          |""".trimMargin() + _existingProcessedTickets)
    }
    // Reached only when all five tables matched; a null message marks success.
    return RoomOpenDelegate.ValidationResult(true, null)
  }

  public companion object {
    /**
     * Room compares this with the version stored in the file; a file at a lower version is
     * migrated up to 6, using registered migrations or a destructive drop and re-create.
     */
    public const val VERSION: Int = 6

    /**
     * A second hash that Room accepts when the stored one does not equal IDENTITY_HASH, so files
     * stamped under the older hashing scheme still open without migration.
     */
    public const val LEGACY_IDENTITY_HASH: String = "6d5f4a3080ca2a6e4fa908dd7c20821f"

    /**
     * Must stay identical to the literal written by createAllTables; any change to a table's
     * columns, types, nullability or keys should come with a new value here.
     */
    public const val IDENTITY_HASH: String = "9e97488ee4f579ee2f3859b6c6219afd"
  }
}
