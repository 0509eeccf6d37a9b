package cl.torneren.pos

import android.content.Context

// ── Flush de Ventas al guardar ────────────────────────────────────────────────

internal suspend fun saveSaleSalesFlush(context: Context) {
    // Suspends until the sales flush returns. Callers wait on it.
    TornerenCloudSyncManager.flushSales(context)
}
