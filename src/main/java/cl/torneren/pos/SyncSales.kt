/*
 * Delegates to TornerenCloudSyncManager.flushSales, suspending until that flush returns.
 */
package cl.torneren.pos

import android.content.Context

suspend fun syncSales(context: Context) {
    TornerenCloudSyncManager.flushSales(context)
}
