/*
 * Reads and inserts rows of the users table through a Room database. Both queries prepare their
 * SQL and hand the statement to queryUsers, which maps every row to a User and closes the
 * statement. The insert goes through an adapter that binds the User fields by position.
 */
package cl.torneren.pos.data

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cl.torneren.pos.model.User

/**
 * Written by hand in the shape Room's compiler gives it; each method runs its @Query of UserDao.
 */
internal class UserDao_Impl(
  private val __db: RoomDatabase,
) : UserDao {
  private val __insertAdapterOfUser: EntityInsertAdapter<User> = object : EntityInsertAdapter<User>() {
    // An id of 0 is inserted as NULL rather than 0. active is stored as 1 or 0, and queryUsers
    // reads any non-zero value as true.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `users` (`id`,`name`,`role`,`pin`,`active`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: User) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.role)
      statement.bindText(4, entity.pin)
      statement.bindLong(5, if (entity.active) 1L else 0L)
    }
  }

  /**
   * Inactive users are left out, and there is no ORDER BY, so the order is unspecified.
   */
  public override suspend fun getActiveUsers(): List<User> =
      performSuspending(__db, true, false) { _connection ->
    queryUsers(_connection.prepare("SELECT * FROM users WHERE active = 1"))
  }

  /**
   * The pin must match exactly and belong to an active user. LIMIT 1 with firstOrNull gives null
   * when no user matches, and one matching row when several share the pin.
   */
  public override suspend fun getUserByPin(pin: String): User? =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM users WHERE pin = ? AND active = 1 LIMIT 1")
    _stmt.bindText(1, pin)
    queryUsers(_stmt).firstOrNull()
  }

  /**
   * Returns the rowid of the inserted user.
   */
  public override suspend fun insertUser(user: User): Long = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfUser.insertAndReturnId(_connection, user)
  }

  /** Maps every row of the statement to a User and closes it. */
  private fun queryUsers(_stmt: SQLiteStatement): List<User> {
    try {
      // Column indexes are found by name before stepping, so the column order of SELECT * does not
      // matter; a column that is absent throws.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfPin: Int = getColumnIndexOrThrow(_stmt, "pin")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _result: MutableList<User> = mutableListOf()
      while (_stmt.step()) {
        _result.add(User(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName),
            _stmt.getText(_columnIndexOfRole), _stmt.getText(_columnIndexOfPin),
            _stmt.getLong(_columnIndexOfActive) != 0L))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
