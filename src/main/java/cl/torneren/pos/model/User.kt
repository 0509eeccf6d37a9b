package cl.torneren.pos.model

/**
 * A new user is active unless set otherwise; role is free text.
 */
data class User(
    val id: Long = 0L,
    val name: String,
    val role: String,
    val pin: String,
    val active: Boolean = true,
)
