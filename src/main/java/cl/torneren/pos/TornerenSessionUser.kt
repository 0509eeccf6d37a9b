/*
 * Immutable value describing a session user; cloudId defaults to null.
 */
package cl.torneren.pos

data class TornerenSessionUser(
    val id: Long,
    val name: String,
    val role: String,
    val cloudId: String? = null
)
