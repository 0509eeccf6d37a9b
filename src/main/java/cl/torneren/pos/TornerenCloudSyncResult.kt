/*
 * Carries a sync outcome: success, whether data changed, and a message.
 */
package cl.torneren.pos

data class TornerenCloudSyncResult(
    val ok: Boolean,
    val changed: Boolean,
    val message: String
)
