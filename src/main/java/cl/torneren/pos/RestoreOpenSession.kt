/*
 * Logs a staff member in by PIN and, for cashiers, reattaches to an open cash session of this
 * business. The PIN is looked up in cloud staff storage when the device is cloud managed,
 * otherwise in the local user table. A cashier who owns the first open session resumes it with the
 * order counter restored. Another cashier's session from the same business day blocks login, while
 * one from an earlier day is loaded for counting. Every outcome except an unknown PIN clears the
 * PIN input.
 */
package cl.torneren.pos

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cl.torneren.pos.data.CashSessionDao
import cl.torneren.pos.data.SaleDao
import cl.torneren.pos.data.UserDao
import cl.torneren.pos.model.CashSession

internal suspend fun restoreOpenSession(
    context: Context,
    userDao: UserDao,
    cashSessionDao: CashSessionDao,
    businessName: String,
    saleDao: SaleDao,
    pinInput: MutableState<String>,
    currentCashSession: MutableState<CashSession?>,
    loggedUser: MutableState<TornerenSessionUser?>,
    responsibilitiesAccepted: MutableState<Boolean>,
    sessionPin: MutableState<String>,
    loginError: MutableState<Boolean>,
    currentOrderNumber: MutableIntState
) {
    val pin = pinInput.value
    val cloudManaged = TornerenCloudStaffStorage.isCloudManaged(context)
    val cloudResult = if (cloudManaged) {
        TornerenCloudStaffStorage.findActiveByPin(context, pin)
    } else null
    val localResult = if (cloudManaged) null
    else userDao.getUserByPin(pin)
    // Only one source is queried, so found is either the cloud record or a converted local user,
    // never a mix of both.
    val found = cloudResult ?: localResult?.let {
        TornerenSessionUser(it.id, it.name, it.role)
    }
    val user = found
    if (user != null) {
        if (user.role == "CASHIER") {
            val openSessions = cashSessionDao.getOpenSessions(businessName)
            // Only the first open session is considered; any extra ones are reported in the toast
            // further down.
            val openSession = openSessions.firstOrNull()
            if (openSession != null) {
                if (openSession.userId != user.id) {
                    // A session opened on an earlier business day is loaded together with this
                    // user, and the toast says it requires a count and admin authorization. A
                    // same-day session of another cashier is left untouched and no user is logged
                    // in.
                    if (!cashBusinessDay(openSession.openedAt).equals(cashBusinessDay(System.currentTimeMillis()))) {
                        currentCashSession.value = openSession
                        loggedUser.value = user
                        responsibilitiesAccepted.value = false
                        sessionPin.value = pinInput.value
                        Toast.makeText(
                            context,
                            "Caja anterior de ${openSession.cashierName}: requiere conteo y autorización de administrador",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            "Ya existe un turno abierto por ${openSession.cashierName}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    pinInput.value = ""
                    loginError.value = false
                    // In both foreign-session cases loginError stays false, so no wrong-PIN error
                    // is shown.
                    return
                }

                currentCashSession.value = openSession
                // The next order number is taken within this session's order bounds.
                val (startOrder, endOrder) = getOrderNumberBounds(context, currentCashSession, openSession)
                currentOrderNumber.intValue = saleDao.getNextOrderNumber(
                    businessName,
                    startOrder,
                    endOrder,
                )
                loggedUser.value = user
                responsibilitiesAccepted.value = false
                sessionPin.value = pinInput.value
                pinInput.value = ""
                loginError.value = false
                Toast.makeText(
                    context,
                    if (openSessions.size > 1) {
                        "Hay ${openSessions.size} turnos abiertos; ciérralos uno por uno con conteo"
                    } else {
                        "Turno abierto recuperado"
                    },
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // A cashier with no open session logs in with no current session.
            currentCashSession.value = null
        }

        loggedUser.value = user
        responsibilitiesAccepted.value = false
        sessionPin.value = pinInput.value
        pinInput.value = ""
        loginError.value = false
    } else {
        // An unknown PIN leaves the input and all session state unchanged.
        loginError.value = true
    }
}
