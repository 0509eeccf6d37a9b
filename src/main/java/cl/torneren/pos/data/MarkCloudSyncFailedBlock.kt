package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Binds the error text to placeholder 1 and the session id to placeholder 2, so `sql` must use
 * them in that order. The single step returns nothing, so updating zero rows is silent.
 */
internal class MarkCloudSyncFailedBlock(
    private val sql: String,
    private val error: String,
    private val sessionId: Long,
) {
    public suspend operator fun invoke(_connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, error)
            _argIndex = 2
            _stmt.bindLong(_argIndex, sessionId)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}
