package cl.torneren.pos.data

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection

/**
 * Written by hand in the shape Room's compiler gives it: Room.databaseBuilder finds this class by
 * name, and TornerenOpenDelegate holds the schema it opens.
 */
internal class TornerenDatabase_Impl : TornerenDatabase() {
  private val _userDao: Lazy<UserDao> = lazy { UserDao_Impl(this) }

  private val _saleDao: Lazy<SaleDao> = lazy { SaleDao_Impl(this) }

  private val _cashSessionDao: Lazy<CashSessionDao> = lazy { CashSessionDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate = TornerenOpenDelegate(this)

  protected override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this,
      mutableMapOf(), mutableMapOf(), "sales", "sale_items", "users", "cash_sessions",
      "processed_tickets")

  public override suspend fun clearAllTables() {
    performClear(this, false, "sales", "sale_items", "users", "cash_sessions", "processed_tickets")
  }

  /** TornerenOpenDelegate's onOpen hook: the tracker's own initializer is protected. */
  internal suspend fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  public override fun userDao(): UserDao = _userDao.value

  public override fun saleDao(): SaleDao = _saleDao.value

  public override fun cashSessionDao(): CashSessionDao = _cashSessionDao.value
}
