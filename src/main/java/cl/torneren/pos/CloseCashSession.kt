/*
 * Records the closing of a cash session and resets the register for the next user. The caller
 * supplies counted, expected, difference and movement totals already worked out, and the DAO
 * stores them. If the DAO update does not report exactly one affected row, a toast appears and the
 * function returns with all state untouched, so the closing dialog stays open for another attempt.
 * After a successful close it prints a receipt from the stored row, clears the session, form and
 * logged user, and then sends a closing notification.
 */
package cl.torneren.pos

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import cl.torneren.pos.data.CashSessionDao
import cl.torneren.pos.model.CashSession
import kotlinx.coroutines.launch

// ── Cerrar sesión de caja ─────────────────────────────────────────────────────

internal suspend fun closeCashSession(
    cashSessionDao: CashSessionDao,
    session: CashSession,
    countedCash: Int,
    expectedCash: Int,
    difference: Int,
    movementNet: Int,
    context: android.content.Context,
    loggedUser: MutableState<TornerenSessionUser?>,
    closingDifferenceReason: MutableState<String>,
    cashSales: MutableIntState,
    debitSales: MutableIntState,
    creditSales: MutableIntState,
    transferSales: MutableIntState,
    shiftTotalSales: MutableIntState,
    currentCashSession: MutableState<CashSession?>,
    closingCashText: MutableState<String>,
    showCloseCashDialog: MutableState<Boolean>
) {
    // If no user is logged in, the session's own cashier name is recorded as the closer.
    val cashierName = loggedUser.value?.name ?: session.cashierName
    // A reason that is empty or only whitespace is stored as null, not as an empty note.
    val differenceReason = closingDifferenceReason.value.trim().ifBlank { null }

    val closed = cashSessionDao.finalizeSession(
        id              = session.id,
        foodTruck       = session.foodTruck,
        closedAt        = System.currentTimeMillis(),
        countedCash     = countedCash,
        expectedCash    = expectedCash,
        difference      = difference,
        closedBy        = cashierName,
        closingNote     = differenceReason,
        lateClosing     = false,
        cashSales       = cashSales.intValue,
        debitSales      = debitSales.intValue,
        creditSales     = creditSales.intValue,
        transferSales   = transferSales.intValue,
        shiftTotalSales = shiftTotalSales.intValue,
        movementNet     = movementNet
    )

    // Any count other than one, including zero when no row matched, counts as a failed close.
    if (closed != 1) {
        android.widget.Toast.makeText(context, "No se pudo registrar el cierre", android.widget.Toast.LENGTH_LONG).show()
        return
    }

    // The row is read back so the receipt shows the values as persisted; if it is gone, printing
    // is skipped silently.
    val closedSession = cashSessionDao.getSessionById(session.id)
    if (closedSession != null) {
        TornerenPrinterManager.printCashClosure(context, closedSession) { _, msg ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }

    currentCashSession.value  = null
    closingCashText.value     = ""
    closingDifferenceReason.value = ""
    showCloseCashDialog.value = false
    // Clearing the user last ends the shift and requires a new login.
    loggedUser.value          = null

    (context as? ComponentActivity)?.lifecycleScope?.launch {
        // This runs only when the context is a ComponentActivity; otherwise no notification is
        // sent.
        notifyCashSessionClosed(context)
    }
}
