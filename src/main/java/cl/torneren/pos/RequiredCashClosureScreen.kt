/*
 * Presents a screen that must be completed before a cash session from an earlier business day is
 * closed, so the counted cash and the totals are recorded. Business days run from 05:00 to 05:00
 * in the America/Santiago zone, and cashBusinessDayEnd gives the cutoff that bounds every sales
 * query. Totals load once per session id in a LaunchedEffect, and the confirm button is enabled
 * only for a valid count, a reason where one is required and an admin PIN when another cashier
 * closes. On confirm the code authenticates if needed, finalizes the session, requires exactly one
 * changed row, prints, starts a cloud flush and calls onClosed.
 */
package cl.torneren.pos

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.model.CashSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** El día comercial termina a las 05:00 en la zona horaria operativa. */
private const val BUSINESS_DAY_CUTOFF_HOUR = 5

internal fun cashCLP(v: Number): String = NumberFormat.getCurrencyInstance(Locale("es", "CL")).format(v)

/**
 * Declared as a getter, so the zone is looked up on each access; the day calculations and the
 * opening-time formatter all use it.
 */
private val chileTimeZone: TimeZone
    get() = TimeZone.getTimeZone("America/Santiago")

/**
 * Moving back five hours before reading the date makes times before 05:00 belong to the previous
 * day. For example, 03:00 on the 10th becomes 22:00 on the 9th and gives day 09, while 06:00 on
 * the 10th stays on day 10. MONTH is zero-based, hence the +1.
 */
fun cashBusinessDay(epochMillis: Long): String = Calendar.getInstance(chileTimeZone).apply {
    timeInMillis = epochMillis
    add(Calendar.HOUR_OF_DAY, -BUSINESS_DAY_CUTOFF_HOUR)
}.let { String.format(Locale.US, "%04d-%02d-%02d", it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH)) }

/**
 * The shift is applied before the hour is set, so an opening early in the morning maps to the day
 * before. For example, 02:00 on the 10th becomes 21:00 on the 9th, then 05:00 on the 9th, then
 * 05:00 on the 10th. An opening at 18:00 on the 10th ends at 05:00 on the 11th.
 */
fun cashBusinessDayEnd(openedAt: Long): Long = Calendar.getInstance(chileTimeZone).apply {
    timeInMillis = openedAt
    add(Calendar.HOUR_OF_DAY, -BUSINESS_DAY_CUTOFF_HOUR)
    set(Calendar.HOUR_OF_DAY, BUSINESS_DAY_CUTOFF_HOUR)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    // Adding a calendar day instead of 24 hours of millis keeps the result at 05:00 local time
    // across DST changes.
    add(Calendar.DAY_OF_MONTH, 1)
}.timeInMillis

/**
 * Bloqueo operativo para turnos de días anteriores. El cajero puede regularizar
 * su propio turno; otro cajero requiere PIN ADMIN válido y diferente del PIN demo.
 */
@Composable
fun RequiredCashClosureScreen(
    context: Context,
    session: CashSession,
    closedBy: String,
    userId: Long,
    authenticateEmployee: suspend (String) -> TornerenSessionUser?,
    onClosed: () -> Unit,
    onLogout: () -> Unit
) {
    // Both DAOs are remembered per context, so recomposition does not repeat the database lookups.
    val dao = remember(context) { TornerenDatabase.getDatabase(context).cashSessionDao() }
    val saleDao = remember(context) { TornerenDatabase.getDatabase(context).saleDao() }
    val scope = rememberCoroutineScope()
    // All form state is keyed on session.id, so a different session starts with cleared totals,
    // inputs and submit flag.
    var totals by remember(session.id) { mutableStateOf<CashTotals?>(null) }
    var error by remember(session.id) { mutableStateOf("") }
    var countedInput by remember(session.id) { mutableStateOf("") }
    var reason by remember(session.id) { mutableStateOf("") }
    var adminPin by remember(session.id) { mutableStateOf("") }
    var submitting by remember(session.id) { mutableStateOf(false) }
    // This is true when the logged-in user does not own the session. It controls the reason field,
    // the PIN field, authentication and the rules for enabling the button.
    val needsAdmin = session.userId != userId
    val businessDayEnd = remember(session.id) { cashBusinessDayEnd(session.openedAt) }

    // If any query throws, totals stay null, the form stays hidden and the error text replaces the
    // loading message.
    LaunchedEffect(session.id) {
        try {
            // Each payment method is summed from the opening up to the business-day cutoff and
            // converted with toInt().
            val cash = saleDao.getSalesTotalByPaymentMethodBetween(session.foodTruck, "EFECTIVO", session.openedAt, businessDayEnd).toInt()
            val debit = saleDao.getSalesTotalByPaymentMethodBetween(session.foodTruck, "DÉBITO", session.openedAt, businessDayEnd).toInt()
            val credit = saleDao.getSalesTotalByPaymentMethodBetween(session.foodTruck, "CRÉDITO", session.openedAt, businessDayEnd).toInt()
            val transfer = saleDao.getSalesTotalByPaymentMethodBetween(session.foodTruck, "TRANSFERENCIA", session.openedAt, businessDayEnd).toInt()
            val total = saleDao.getSalesTotalBetween(session.foodTruck, session.openedAt, businessDayEnd).toInt()
            val movementLong = ProfessionalOperations.cashNet(context, session.foodTruck, session.id)
            // The movement net is checked against the Int range before conversion, so it is never
            // truncated. An out-of-range value ends in the catch and appears as an error.
            if (movementLong !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                throw IllegalStateException("El total de movimientos excede el límite de caja. Requiere revisión administrativa.")
            }
            val movementNet = movementLong.toInt()
            // Sales after the cutoff are only counted for the warning below and stay out of every
            // total.
            val lateSalesCount = saleDao.countSalesSince(session.foodTruck, businessDayEnd)
            // Expected cash is opening cash plus cash sales plus movements, computed as a Long;
            // card and transfer sales do not affect it. For example, 20000 + 50000 − 5000 gives
            // 65000.
            totals = CashTotals(cash, debit, credit, transfer, total, movementNet, session.openingCash.toLong() + cash + movementLong, lateSalesCount)
        } catch (e: Exception) {
            error = "No se pudo calcular la caja: ${e.message ?: "reintenta"}"
        }
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("CAJA ANTERIOR SIN CERRAR", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text("VENTAS BLOQUEADAS: debes contar el efectivo y registrar el cierre pendiente antes de abrir una caja nueva.", color = MaterialTheme.colorScheme.onBackground)
        Text("Responsable de la caja: ${session.cashierName}", color = MaterialTheme.colorScheme.onBackground)
        // The formatter is pinned to the Santiago zone, so the opening time is shown in
        // operational time whatever the device zone is.
        val openingFormatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "CL")).apply { timeZone = chileTimeZone }
        Text("Apertura: ${openingFormatter.format(Date(session.openedAt))} · Efectivo inicial ${cashCLP(session.openingCash)}", color = MaterialTheme.colorScheme.onBackground)

        // The local copy lets the compiler treat the value as non-null in the else branch.
        val totalSnapshot = totals
        if (totalSnapshot == null) {
            Text(error.ifBlank { "Calculando el turno pendiente…" }, color = MaterialTheme.colorScheme.onBackground)
        } else {
            Text("Ventas de esta jornada: ${cashCLP(totalSnapshot.total)}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            Text("Efectivo ${cashCLP(totalSnapshot.cash)} · Débito ${cashCLP(totalSnapshot.debit)} · Crédito ${cashCLP(totalSnapshot.credit)} · Transferencias ${cashCLP(totalSnapshot.transfer)}", color = MaterialTheme.colorScheme.onBackground)
            Text("Movimientos de caja: ${cashCLP(totalSnapshot.movementNet)}", color = MaterialTheme.colorScheme.onBackground)
            // An expected amount outside the Int range is never shown, and the button stays
            // disabled because finalizeSession receives it as Int.
            if (totalSnapshot.expected in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                Text("Efectivo esperado: ${cashCLP(totalSnapshot.expected)}", color = MaterialTheme.colorScheme.onBackground)
            } else {
                Text("Monto esperado fuera de rango. Contacta al administrador.", color = MaterialTheme.colorScheme.onBackground)
            }
            if (totalSnapshot.lateSalesCount > 0) Text("Atención: hay ${totalSnapshot.lateSalesCount} venta(s) posteriores al corte comercial. Revisa su fecha con el administrador; no se incluyen en esta caja.", color = MaterialTheme.colorScheme.primary)
            OutlinedTextField(
                value = countedInput,
                onValueChange = { input -> countedInput = input.filter { it.isDigit() } },
                label = { Text("Efectivo contado físicamente") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            // The value is null when the field is empty or too large for Int. For example,
            // "3000000000" hides the difference and disables the button; the digit filter rules
            // out signs.
            val counted = countedInput.toIntOrNull()
            // A positive value means surplus. For example, a count of 60000 against 65000 expected
            // gives −5000.
            val difference = counted?.let { it.toLong() - totalSnapshot.expected } ?: 0L
            if (counted != null) Text("Diferencia: ${cashCLP(difference)}", color = MaterialTheme.colorScheme.primary)
            // The reason field is shown for any nonzero difference or a closure by another
            // cashier; in those cases the button needs at least five trimmed characters.
            if (counted != null && (difference != 0L || needsAdmin)) {
                OutlinedTextField(
                    value = reason,
                    onValueChange = { input -> reason = input.take(500) },
                    label = { Text(if (needsAdmin) "Motivo de regularización por otro cajero" else "Explica la diferencia (obligatorio)") },
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (needsAdmin) {
                Text("La caja pertenece a ${session.cashierName}. Esta regularización requiere autorización de un ADMIN, sin omitir el conteo.", color = MaterialTheme.colorScheme.primary)
                // The PIN is masked and capped at 32 characters, and the button requires at least
                // four.
                OutlinedTextField(adminPin, { input -> adminPin = input.take(32) }, label = { Text("PIN administrador") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            }
            // The handler repeats the null, submitting and range checks as guards. Setting
            // submitting before launching blocks double taps.
            Button(onClick = {
                if (counted == null || submitting) return@Button
                if (totalSnapshot.expected !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() || difference !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) return@Button
                submitting = true
                scope.launch(Dispatchers.Main) {
                    try {
                        // A failed authentication or a role other than ADMIN throws, so nothing is
                        // written and the message appears through error.
                        val admin = if (needsAdmin) {
                            authenticateEmployee(adminPin).also { user ->
                                if (adminPin == "1234") throw IllegalStateException("Cambia el PIN administrativo predeterminado antes de autorizar un cierre ajeno.")
                                if (user?.role != "ADMIN") throw IllegalStateException("Autorización de administrador inválida")
                            }
                        } else null
                        // An admin closure records the admin's name, the owner's name and the
                        // logged-in closedBy; an owner closure stores closedBy alone.
                        val closer = admin?.let { "${it.name} (regularización de ${session.cashierName}, ingresó $closedBy)" } ?: closedBy
                        // A blank reason is stored as null.
                        val closureReason = reason.trim().ifBlank { null }
                        // The toInt() calls on expected and difference cannot truncate, because
                        // both were range-checked before submitting.
                        val updated = dao.finalizeSession(
                            session.id,
                            session.foodTruck,
                            System.currentTimeMillis(),
                            counted,
                            totalSnapshot.expected.toInt(),
                            difference.toInt(),
                            closer,
                            closureReason,
                            true,
                            totalSnapshot.cash,
                            totalSnapshot.debit,
                            totalSnapshot.credit,
                            totalSnapshot.transfer,
                            totalSnapshot.total,
                            totalSnapshot.movementNet
                        )
                        // Any count other than one aborts before printing and before onClosed, and
                        // the error is shown.
                        if (updated != 1) throw IllegalStateException("La caja ya estaba cerrada o cambió su estado")
                        // The session is read back so the printout uses the stored closure values.
                        dao.getSessionById(session.id)?.let { closedSession ->
                            TornerenPrinterManager.printCashClosure(context, closedSession) { ok, msg ->
                                Handler(Looper.getMainLooper()).post {
                                    // The print result is posted to the main looper so the Toast
                                    // works on whichever thread calls back.
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        // This Toast appears whatever the print outcome; the print message arrives
                        // later in its own Toast.
                        Toast.makeText(context, "Arqueo tardío registrado. Sincronización Cloud pendiente si no hay Internet.", Toast.LENGTH_LONG).show()
                        (context as? ComponentActivity)?.lifecycleScope?.launch {
                            TornerenCloudSyncManager.flushCashSessions(context)
                        }
                        // Called only after the write and the row check have succeeded.
                        onClosed()
                    } catch (e: Exception) {
                        // The finally block resets submitting afterwards, so the button is enabled
                        // again for a retry.
                        error = "No se pudo guardar el cierre: ${e.message ?: "reintenta"}"
                    } finally { submitting = false }
                }
            }, enabled = counted != null && !submitting && totalSnapshot.expected in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() && difference in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() && ((difference == 0L && !needsAdmin) || reason.trim().length >= 5) && (!needsAdmin || adminPin.length >= 4), modifier = Modifier.fillMaxWidth()) {
                Text(if (submitting) "GUARDANDO…" else "CONFIRMAR ARQUEO Y CERRAR CAJA")
            }
        }

        // Shown below the form as well, so save failures remain visible after the totals have
        // loaded.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.primary)
        // Logout is disabled while a closure is being saved.
        TextButton(onClick = onLogout, enabled = !submitting) { Text("CERRAR SESIÓN") }
    }
}
