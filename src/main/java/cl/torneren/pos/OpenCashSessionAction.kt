/*
 * Opens or resumes the cash session for one business through a chain of gates: a connectivity
 * check, a clock check, and a cloud flush that must leave no closed session of this business
 * pending. Each gate that fails writes its message to cashGateWarning and returns early, so later
 * steps run only once earlier ones pass. Once past the gates, the code either creates a new
 * session, refuses because another user holds the open one, or resumes the caller's own open
 * session. Results reach the UI only through the MutableState fields passed into the constructor.
 */
package cl.torneren.pos

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cl.torneren.pos.data.CashSessionDao
import cl.torneren.pos.data.SaleDao
import cl.torneren.pos.model.CashSession

class OpenCashSessionAction(
    private val context: Context,
    private val cashSessionDao: CashSessionDao,
    private val businessName: String,
    private val saleDao: SaleDao,
    private val openingAmount: Int,
    private val cloudOnline: MutableState<Boolean>,
    private val cashGateWarning: MutableState<String>,
    private val clockWarning: MutableState<String>,
    private val hasPendingClosedSession: MutableState<Boolean>,
    private val loggedUser: MutableState<TornerenSessionUser?>,
    private val currentCashSession: MutableState<CashSession?>,
    private val currentOrderNumber: MutableIntState,
    private val openingCashText: MutableState<String>
) {
    suspend operator fun invoke() {
        val isOnline = TornerenUpdateManager.checkConnection(context)
        if (!isOnline) {
            cloudOnline.value = false
            cashGateWarning.value = "SIN INTERNET: apertura bloqueada hasta recuperar conexión Cloud."
            return
        }

        // A clock check that passes clears only clockWarning. cashGateWarning keeps its old text
        // until the flush gate below resets it.
        val clockCheck = TornerenClockGuard.check(context, "OPEN")
        if (!clockCheck.safe) {
            clockWarning.value = clockCheck.message
            cashGateWarning.value = clockCheck.message
            return
        } else {
            clockWarning.value = ""
        }

        val flushResult = TornerenCloudSyncManager.flushCashSessions(context)
        // A successful flush is not enough on its own. Any closed session of this business still
        // waiting for the cloud also blocks opening, and the flag is kept in
        // hasPendingClosedSession for the UI.
        val flushPending = cashSessionDao.getPendingCloudSessions(1000)
            .any { it.foodTruck == businessName && it.closedAt != null }
        hasPendingClosedSession.value = flushPending
        if (!flushResult.ok || hasPendingClosedSession.value) {
            cashGateWarning.value = "Hay un cierre sin confirmar. Sincroniza y regulariza la caja anterior."
            return
        } else {
            cashGateWarning.value = ""
        }

        val active = cashSessionDao.getOpenSession(businessName)
        if (active == null) {
            // Requires a logged-in user. The session starts as cloudSyncPending so the flush below
            // picks it up.
            val session = CashSession(
                userId = loggedUser.value!!.id,
                cashierName = loggedUser.value!!.name,
                foodTruck = businessName,
                openedAt = System.currentTimeMillis(),
                openingCash = openingAmount,
                cloudSyncPending = true
            )
            val sessionId = cashSessionDao.insertSession(session)
            // Order-number bounds below are computed from this copy, which carries the id returned
            // by the insert.
            val insertedSession = session.copy(id = sessionId)

            val openFlushResult = TornerenCloudSyncManager.flushCashSessions(context)
            val storedSession = cashSessionDao.getSessionById(sessionId)
            // The row is re-read because the flush must have cleared cloudSyncPending. If it did
            // not, the local row remains, and the next call from the same user takes the resume
            // branch instead of inserting a duplicate.
            if (!openFlushResult.ok || storedSession == null || storedSession.cloudSyncPending) {
                cashGateWarning.value = "Apertura registrada localmente, PENDIENTE de confirmación Cloud. Reintenta."
                return
            }

            currentCashSession.value = storedSession
            cashGateWarning.value = ""
            val (minorderns, maxorderns) = getOrderNumberBounds(context, currentCashSession, insertedSession)
            val nextOrder = saleDao.getNextOrderNumber(businessName, minorderns, maxorderns)
            currentOrderNumber.intValue = nextOrder
            openingCashText.value = ""
        } else if (active.userId != loggedUser.value!!.id) {
            Toast.makeText(context, "La caja ya está abierta por ${active.cashierName}", Toast.LENGTH_LONG).show()
            openingCashText.value = ""
        } else {
            // This resume branch needs the same cloud confirmation as a fresh opening before the
            // session is shown as current.
            val resumeFlushResult = TornerenCloudSyncManager.flushCashSessions(context)
            val storedSession = cashSessionDao.getSessionById(active.id)
            if (!resumeFlushResult.ok || storedSession == null || storedSession.cloudSyncPending) {
                cashGateWarning.value = "La apertura anterior aún no está confirmada en Cloud."
                return
            }

            currentCashSession.value = storedSession
            val (minorderns, maxorderns) = getOrderNumberBounds(context, currentCashSession, active)
            val nextOrder = saleDao.getNextOrderNumber(businessName, minorderns, maxorderns)
            currentOrderNumber.intValue = nextOrder
            Toast.makeText(context, "Ya existía un turno abierto. Fue recuperado.", Toast.LENGTH_SHORT).show()
            openingCashText.value = ""
        }
    }
}
