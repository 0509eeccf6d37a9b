/*
 * Records a cash movement against the business's open cash session, but only if that session is
 * still the one this screen loaded and the user is allowed to use it. On success it clears the
 * amount and reason inputs, bumps the refresh counter and reports a message. Any failure becomes
 * the message instead.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cl.torneren.pos.data.TornerenDatabase

suspend fun saveCashMovement(
    context: Context,
    business: String,
    user: TornerenSessionUser,
    sessionId: MutableState<Long?>,
    amount: MutableState<String>,
    incoming: MutableState<Boolean>,
    reason: MutableState<String>,
    refresh: MutableIntState,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    message.value = runCatching {
        val session = TornerenDatabase.getDatabase(context)
            .cashSessionDao()
            .getOpenSession(business)
        val expectedId = sessionId.value
        // Fails when no session is open, when the screen holds no id, or when the ids differ, for
        // example if the shift was closed and reopened after the screen loaded.
        require(session != null && expectedId != null && session.id == expectedId) {
            "El turno cambió; vuelve a abrir esta pantalla"
        }
        // Only the ADMIN role or the user who owns the session may add movements.
        require(user.role == "ADMIN" || user.id == session.userId) {
            "La caja pertenece a otro cajero"
        }
        // A non-numeric amount is passed as 0. An exception thrown here or by the checks above
        // becomes the message text.
        ProfessionalOperations.addCashMovement(
            context = context,
            business = business,
            sessionId = session.id,
            user = user,
            amount = amount.value.toIntOrNull() ?: 0,
            incoming = incoming.value,
            reason = reason.value
        )
        amount.value = ""
        reason.value = ""
        refresh.intValue = refresh.intValue + 1
        "Movimiento registrado"
    }.getOrElse { it.message ?: "Error al guardar" }
    // Runs after both success and failure, because runCatching turns every error into a message
    // instead of rethrowing it.
    busy.value = false
}
