/*
 * Delegates to TornerenCloudSyncManager.flushInventoryEvents, suspending until that flush returns.
 */
package cl.torneren.pos

import android.content.Context

suspend fun syncInventoryEvents(context: Context) {
    TornerenCloudSyncManager.flushInventoryEvents(context)
}
