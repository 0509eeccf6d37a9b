/*
 * Flushes queued cash sessions to the cloud, then flags whether a closed session of this business
 * still awaits upload.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

import cl.torneren.pos.data.CashSessionDao

internal suspend fun checkPendingClosedSessions(
    context: Context,
    cashSessionDao: CashSessionDao,
    businessName: String,
    hasPendingClosedSession: MutableState<Boolean>,
    cashGateWarning: MutableState<String>
) {
    val flush = TornerenCloudSyncManager.flushCashSessions(context)
    // Queried after the flush, so sessions just uploaded no longer count; only the first 1000
    // pending rows are scanned and open sessions are ignored.
    val pending = cashSessionDao.getPendingCloudSessions(1000).any {
        it.foodTruck == businessName && it.closedAt != null
    }
    hasPendingClosedSession.value = pending
    if (!flush.ok) cashGateWarning.value = flush.message
}
