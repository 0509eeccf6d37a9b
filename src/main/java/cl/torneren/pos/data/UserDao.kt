/*
 * Room access to users: it lists active users, finds one by PIN and inserts new rows.
 */
package cl.torneren.pos.data

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import cl.torneren.pos.model.User

@Dao
interface UserDao {
    @Query("SELECT * FROM users WHERE active = 1")
    suspend fun getActiveUsers(): List<User>

    /**
     * When several active users share a PIN, LIMIT 1 returns only one of them.
     */
    @Query("SELECT * FROM users WHERE pin = :pin AND active = 1 LIMIT 1")
    suspend fun getUserByPin(pin: String): User?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertUser(user: User): Long
}
