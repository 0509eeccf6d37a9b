/*
 * Runs one write statement against the caller's connection with a time, a session id and an
 * optional closedAt value, and reads no result back.
 */
package cl.torneren.pos.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Binds time, session id, and then `closedAt` twice, so `sql` needs four placeholders in that
 * order.
 */
internal class MarkCloudSyncedBlock(
    private val sql: String,
    private val time: Long,
    private val sessionId: Long,
    private val closedAt: Long?,
) {
    public suspend operator fun invoke(_connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, time)
            _argIndex = 2
            _stmt.bindLong(_argIndex, sessionId)
            _argIndex = 3
            val _tmpClosedAt: Long? = closedAt
            // A null closedAt is bound as SQL NULL, not 0, so a comparison in the SQL such as "=
            // ?" matches no row for it.
            if (_tmpClosedAt == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, _tmpClosedAt)
            }
            _argIndex = 4
            // The same closedAt value fills placeholder 4 as well, so the SQL can use it twice.
            val _tmpClosedAt_1: Long? = closedAt
            if (_tmpClosedAt_1 == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, _tmpClosedAt_1)
            }
            // The statement is stepped once, and the number of affected rows is never checked.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}
