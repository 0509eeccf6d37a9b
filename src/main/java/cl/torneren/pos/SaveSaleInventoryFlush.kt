/*
 * Suspends until the cloud sync manager's inventory-event flush returns.
 */
package cl.torneren.pos

import android.content.Context

internal suspend fun saveSaleInventoryFlush(context: Context) {
    TornerenCloudSyncManager.flushInventoryEvents(context)
}
