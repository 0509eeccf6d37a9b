/*
 * Flushes queued cash sessions to the cloud, reloads the current session from the database so its
 * state reflects the flush, and sets the cash gate warning from the flush result.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

import cl.torneren.pos.data.CashSessionDao
import cl.torneren.pos.model.CashSession

internal suspend fun flushAndRefreshCashSession(
    context: Context,
    currentCashSession: MutableState<CashSession?>,
    cashSessionDao: CashSessionDao,
    cashGateWarning: MutableState<String>,
) {
    val flush = TornerenCloudSyncManager.flushCashSessions(context)
    // The reload is skipped when no session is current.
    currentCashSession.value?.let {
        currentCashSession.value = cashSessionDao.getSessionById(it.id)
    }
    // A failed flush sets the warning; one that passes clears it.
    cashGateWarning.value = if (flush.ok) "" else flush.message
}
