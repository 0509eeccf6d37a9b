package cl.torneren.pos

import android.content.Context

/**
 * Suspends until the cloud sync manager's flush of cash sessions returns.
 */
suspend fun syncCashSessions(context: Context) {
    TornerenCloudSyncManager.flushCashSessions(context)
}

/**
 * After a close: the closed session is flushed to Cloud as syncCashSessions does.
 */
suspend fun notifyCashSessionClosed(context: Context) {
    syncCashSessions(context)
}
