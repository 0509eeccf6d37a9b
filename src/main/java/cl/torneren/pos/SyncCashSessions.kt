package cl.torneren.pos

import android.content.Context

/**
 * Suspends until the cloud sync manager's flush of cash sessions returns.
 */
suspend fun syncCashSessions(context: Context) {
    TornerenCloudSyncManager.flushCashSessions(context)
}
