/*
 * Holds one cloud-synced staff member and turns it into a session user whose local id depends only
 * on the cloud id.
 */
package cl.torneren.pos

import kotlin.math.abs

data class TornerenCloudStaffProfile(
    val cloudId: String,
    val name: String,
    val role: String,
    val pinSalt: String,
    val pinHash: String,
    val active: Boolean,
    val sortOrder: Int
) {
    /**
     * Converting to Long before abs keeps Int.MIN_VALUE from overflowing, so ids fall in
     * -1..-1_000_000_000; a hash of -5 gives -6.
     */
    fun sessionUser(): TornerenSessionUser {
        // Stable negative id derived from the cloud id
        val localId = -(abs(cloudId.hashCode().toLong()) % 1_000_000_000L + 1L)
        return TornerenSessionUser(localId, name, role, cloudId)
    }
}
