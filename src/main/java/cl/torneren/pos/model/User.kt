/*
 * Room entity for the "users" table: name, role, PIN and an active flag, default true.
 */
package cl.torneren.pos.model

import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "users")
data class User(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val role: String,
    val pin: String,
    val active: Boolean = true,
)
