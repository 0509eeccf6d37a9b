/*
 * Shows the professional functions of the till as a scrolling Compose screen, with each function
 * inside a titled card. TornerenProfessionalPanel reads which modules are switched on and shows
 * the matching sections, which are Section cards. The cart, the active ticket id, the ticket's
 * customer name and the showProfessional flag are owned by the caller and shared with it. Saving a
 * ticket empties that cart, and resuming one hands it back to the till. Each section loads its
 * lists from ProfessionalOperations or KitchenDispatch into remembered state and reads them again
 * after every write, because that state only changes when it is reassigned.
 */
package cl.torneren.pos

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.torneren.pos.data.SaleDao
import cl.torneren.pos.data.UserDao
import cl.torneren.pos.model.CashSession
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Puts the section's content in a full-width card under a bold gold title, with 8 dp between the
 * children.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(containerColor = tillCard, contentColor = tornerenWhite)
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = tornerenGold, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        content()
    }
}

/**
 * Professional functions (plan PROFESIONAL or EMPRESA, each module switched on): module switches,
 * open tickets, cash movements, the time clock, kitchen groups and the customer display.
 */
@Composable
internal fun TornerenProfessionalPanel(
    businessName: String,
    user: TornerenSessionUser,
    session: CashSession?,
    saleDao: SaleDao,
    userDao: UserDao,
    products: MutableState<List<PosProduct>>,
    cart: SnapshotStateMap<Int, Int>,
    activeTicketId: MutableState<String?>,
    ticketCustomer: MutableState<String>,
    showProfessional: MutableState<Boolean>
) = OnTillGround {
    // Every store read and write below goes through this context.
    val context = LocalContext.current
    // The switches' states, read again after each change.
    fun readSwitched() = ProfessionalAccess.modules.filter { ProfessionalAccess.enabled(context, it) }.toSet()
    // readSwitched runs only on the first composition and after a switch is flipped. Reassigning
    // this state is what makes the sections further down appear or disappear.
    var switched by remember { mutableStateOf(readSwitched()) }
    // Reads the cached set and not the stored setting, so it agrees with what the switches show.
    fun enabled(module: TornerenModule) = module in switched
    // The customer display starts here as soon as it is switched on or local network access is granted.
    var displayUrl by remember { mutableStateOf(CustomerDisplayServer.url()) }
    // Reads the URL again after starting, so the display card shows the address the server now
    // reports.
    fun startDisplay() { CustomerDisplayServer.start(context); displayUrl = CustomerDisplayServer.url() }
    // Starts the display only when the permission is granted. If it is denied, nothing changes and
    // the authorise button stays visible.
    val askLocalNetwork = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) startDisplay() }

    Column(
        Modifier.fillMaxSize().background(tillGround).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Only clears the shared flag. The caller decides what to show in place of this panel.
        TextButton(onClick = { showProfessional.value = false }, content = volverTextButton)
        Text("FUNCIONES PROFESIONALES", color = tornerenGold, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        // Without the plan, only the heading and this notice are drawn, and return@Column skips
        // every section.
        if (!ProfessionalAccess.included(context)) {
            Text("Disponible desde el plan Profesional", color = tornerenWhite)
            return@Column
        }
        Section("MÓDULOS") {
            // Set after each switch change. A change that succeeds leaves the message empty,
            // because a null exception gives an empty string.
            var error by remember { mutableStateOf("") }
            ProfessionalAccess.modules.forEach { module ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(module.title, fontWeight = FontWeight.Bold)
                        Text(module.description, color = tornerenMuted, fontSize = 12.sp)
                    }
                    // switched is read again after setEnabled, even when setEnabled throws, so the
                    // switch always shows the stored state.
                    Switch(checked = enabled(module), onCheckedChange = { on ->
                        error = runCatching { ProfessionalAccess.setEnabled(context, module, on) }.exceptionOrNull()?.message.orEmpty()
                        if (module == TornerenModule.CUSTOMER_DISPLAY && on) startDisplay()
                        switched = readSwitched()
                    })
                }
            }
            // Only the message of the most recent switch change is shown.
            if (error.isNotBlank()) Text(error, color = tornerenGold)
            // Shown while local network access is missing. A grant goes through askLocalNetwork,
            // which starts the display.
            if (!LocalNetworkAccess.allowed(context)) {
                OutlinedButton(onClick = { askLocalNetwork.launch(LocalNetworkAccess.permission) }, content = authorizeLocalNetworkTextButton)
            }
        }
        // A section is composed only while its module is in switched. Switching the module off
        // drops the section together with its remembered state.
        if (enabled(TornerenModule.OPEN_TICKETS)) OpenTicketsSection(businessName, user, saleDao, products, cart, activeTicketId, ticketCustomer, showProfessional)
        if (enabled(TornerenModule.CASH_MOVEMENTS)) CashMovementsSection(businessName, user, session)
        if (enabled(TornerenModule.TIME_CLOCK)) TimeClockSection(businessName, userDao)
        // Categories come from the current product list, without repeats and in the order first
        // seen. For example, [Bebidas, Comida, Bebidas] becomes [Bebidas, Comida].
        if (enabled(TornerenModule.KITCHEN_PRINTERS)) KitchenSection(businessName, products.value.map { it.category }.distinct())
        if (enabled(TornerenModule.CUSTOMER_DISPLAY)) Section(TornerenModule.CUSTOMER_DISPLAY.title.uppercase()) {
            val url = displayUrl
            // With no URL, the server's error message is shown, or a network hint when that
            // message is blank.
            Text(url ?: CustomerDisplayServer.errorMessage.ifBlank { "Conecta la tablet a la red local para mostrar la pantalla del cliente." })
            // Opens the display address in whatever app handles ACTION_VIEW for that URL.
            if (url != null) OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }, content = openButton)
        }
    }
}

@Composable
private fun OpenTicketsSection(
    businessName: String,
    user: TornerenSessionUser,
    saleDao: SaleDao,
    products: MutableState<List<PosProduct>>,
    cart: SnapshotStateMap<Int, Int>,
    activeTicketId: MutableState<String?>,
    ticketCustomer: MutableState<String>,
    showProfessional: MutableState<Boolean>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded on the first composition, then reassigned after each save and each cancellation.
    var tickets by remember { mutableStateOf(ProfessionalOperations.tickets(context, businessName)) }
    var message by remember { mutableStateOf("") }
    var cancelling by remember { mutableStateOf<OpenTicket?>(null) }
    // Ids that the sale DAO reports as already processed. Those tickets are hidden from the list.
    var paid by remember { mutableStateOf(emptySet<String>()) }
    // Keyed on tickets, so the paid ids are fetched again after every reassignment. Until the
    // first query returns, paid is empty and every stored ticket is listed.
    LaunchedEffect(tickets) { paid = saleDao.getProcessedTicketIds(businessName).toSet() }
    Section(TornerenModule.OPEN_TICKETS.title.uppercase()) {
        // The customer name is cut to 80 characters as it is typed.
        OutlinedTextField(ticketCustomer.value, { ticketCustomer.value = it.take(80) }, label = clientNameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Disabled while the cart is empty, so no ticket can be saved without lines.
        Button(enabled = cart.isNotEmpty(), onClick = {
            message = runCatching {
                // Passes the active ticket id (null when none is active) and lines built from the
                // cart and the current products.
                val ticket = ProfessionalOperations.saveTicket(context, businessName, activeTicketId.value, ticketCustomer.value, user, cartLines(cart, products.value))
                // The cart, the active ticket and the name are cleared only after saveTicket
                // returns. If it throws, they stay as they were and its message is shown.
                cart.clear()
                activeTicketId.value = null
                ticketCustomer.value = ""
                tickets = ProfessionalOperations.tickets(context, businessName)
                "Ticket ${ticket.reference} guardado"
            }.getOrElse { it.message ?: "No se pudo guardar el ticket" }
        }) { Text("GUARDAR CARRITO COMO TICKET") }
        // Shows either the saved ticket's reference or the error from the last save.
        if (message.isNotBlank()) Text(message, color = tornerenGold)
        // Each line shows reference, customer (Sin nombre when blank), owner and total.
        tickets.filter { it.id !in paid }.forEach { ticket ->
            Text("${ticket.reference} · ${ticket.customer.ifBlank { "Sin nombre" }} · ${ticket.owner} · ${cashCLP(ticket.total)}", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Launched on the main dispatcher so that resumeOpenTicket can change the shared
                // cart and flags from its coroutine.
                Button(onClick = {
                    scope.launch(Dispatchers.Main) {
                        resumeOpenTicket(context, saleDao, businessName, ticket, cart, products, activeTicketId, ticketCustomer, showProfessional)
                    }
                }, content = resumeButton)
                // Only opens the confirmation dialog. Nothing is removed until it is confirmed.
                TextButton(onClick = { cancelling = ticket }, content = cancelTicketTextButton)
            }
        }
    }
    // Open while cancelling holds a ticket. Confirming removes the ticket and, if it was the
    // active one, clears the active id and name so the till stops treating it as open.
    cancelling?.let { ticket ->
        AlertDialog(
            onDismissRequest = { cancelling = null },
            containerColor = tillGround,
            titleContentColor = tornerenGold,
            textContentColor = tornerenWhite,
            title = { Text("${ticket.reference} · ${ticket.customer}") },
            text = cancelTicketMessage,
            confirmButton = {
                Button(onClick = {
                    ProfessionalOperations.removeTicket(context, businessName, ticket.id)
                    if (activeTicketId.value == ticket.id) { activeTicketId.value = null; ticketCustomer.value = "" }
                    tickets = ProfessionalOperations.tickets(context, businessName)
                    cancelling = null
                }, content = cancelTicketTextButton2)
            },
            dismissButton = { TextButton(onClick = { cancelling = null }, content = backTextButton) }
        )
    }
}

@Composable
private fun CashMovementsSection(businessName: String, user: TornerenSessionUser, session: CashSession?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the session id, so the state is rebuilt and the next movement goes to the current
    // session.
    val sessionId = remember(session?.id) { mutableStateOf(session?.id) }
    val amount = remember { mutableStateOf("") }
    val incoming = remember { mutableStateOf(true) }
    val reason = remember { mutableStateOf("") }
    // Passed to saveCashMovement. A new value invalidates the cached movement list below.
    val refresh = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf("") }
    // Set before the coroutine starts, which disables the button so a second tap cannot queue
    // another save. It is passed to saveCashMovement with the other states.
    val busy = remember { mutableStateOf(false) }
    Section(TornerenModule.CASH_MOVEMENTS.title.uppercase()) {
        // With no open session there is nothing to attach a movement to, so only this note is
        // shown and return@Section skips the form.
        if (session == null) {
            Text("Abre la caja para registrar movimientos.")
            return@Section
        }
        Row {
            // The two rows act as a pair of radio buttons backed by one boolean.
            ChoiceRow(incoming.value, { incoming.value = true }, entryLabel)
            ChoiceRow(!incoming.value, { incoming.value = false }, exitLabel)
        }
        // Only digits are kept, so pasting "$5.000" leaves "5000".
        OutlinedTextField(amount.value, { amount.value = it.filter(Char::isDigit) }, label = amountLabel, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // The reason is cut to 200 characters.
        OutlinedTextField(reason.value, { reason.value = it.take(200) }, label = reasonLabel, singleLine = true)
        Button(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch(Dispatchers.Main) { saveCashMovement(context, businessName, user, sessionId, amount, incoming, reason, refresh, message, busy) }
        }, content = registerMovementButton)
        if (message.value.isNotBlank()) Text(message.value, color = tornerenGold)
        // Read again only when refresh changes. session.id is not null here because of the check
        // above.
        val movements = remember(refresh.intValue) { ProfessionalOperations.cashMovements(context, businessName, session.id) }
        // Each movement is read by key, so every entry must have time, user, amount and reason.
        movements.forEach { Text("${formatSaleDate(it.getLong("time"))} · ${it.getString("user")} · ${cashCLP(it.getInt("amount"))} · ${it.getString("reason")}", fontSize = 13.sp) }
        // Unlike the list, the net is computed again on every recomposition.
        Text("Neto del turno: ${cashCLP(ProfessionalOperations.cashNet(context, businessName, session.id))}", fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun TimeClockSection(businessName: String, userDao: UserDao) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Loaded once, then read again after each successful clock-in or clock-out.
    var records by remember { mutableStateOf(ProfessionalOperations.clockRecords(context, businessName)) }
    // An unknown PIN throws through error(), and its text becomes the message. The PIN is cleared
    // only on success, so a mistyped one can be corrected.
    fun mark(entering: Boolean) = scope.launch(Dispatchers.Main) {
        message = runCatching {
            val employee = findEmployeeByPin(context, userDao, pin) ?: error("PIN no encontrado")
            ProfessionalOperations.clock(context, businessName, employee, entering)
            records = ProfessionalOperations.clockRecords(context, businessName)
            pin = ""
            "${if (entering) "Entrada" else "Salida"} registrada: ${employee.name}"
        }.getOrElse { it.message ?: "No se pudo registrar" }
    }
    Section(TornerenModule.TIME_CLOCK.title.uppercase()) {
        // Only digits are kept, and they are masked as they are typed.
        OutlinedTextField(pin, { pin = it.filter(Char::isDigit) }, label = employeePinLabel, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons are disabled until some PIN is typed.
            Button(onClick = { mark(true) }, enabled = pin.isNotBlank(), content = entryButton)
            OutlinedButton(onClick = { mark(false) }, enabled = pin.isNotBlank(), content = exitOutlinedButton)
        }
        if (message.isNotBlank()) Text(message, color = tornerenGold)
        // A record whose out value is null is shown as still on shift.
        records.forEach { record ->
            Text("${record.getString("user")} · entrada ${formatSaleDate(record.getLong("in"))}" +
                if (record.isNull("out")) " · EN TURNO" else " · salida ${formatSaleDate(record.getLong("out"))}", fontSize = 13.sp)
        }
    }
}

@Composable
private fun KitchenSection(businessName: String, categories: List<String>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf(ProfessionalOperations.groups(context, businessName)) }
    // Null while a new group is being created. Editing sets it, so a save keeps the group's id.
    var editingId by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var chosen by remember { mutableStateOf(setOf<String>()) }
    var printer by remember { mutableStateOf<TornerenDetectedPrinter?>(null) }
    var host by remember { mutableStateOf("") }
    // Text for the port field. An empty or non-numeric value falls back to 9100 when it is used.
    var port by remember { mutableStateOf("9100") }
    val detected = remember { mutableStateOf<List<TornerenDetectedPrinter>>(emptyList()) }
    val detecting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    var jobs by remember { mutableStateOf(KitchenDispatch.jobs(context, businessName)) }
    var retrying by remember { mutableStateOf<String?>(null) }
    // Increasing it restarts the polling effect below.
    var watch by remember { mutableIntStateOf(0) }
    // The queue is worked on another thread: its states are read again, for up to 30 s, while a
    // job is still on its way.
    LaunchedEffect(watch) {
        // Round 0 always reads and waits. From round 1 on, polling stops as soon as no job is
        // PENDIENTE or ENVIANDO, so there are at most 30 reads about one second apart.
        repeat(30) { round ->
            jobs = KitchenDispatch.jobs(context, businessName)
            if (round > 0 && jobs.none { it.getString("state") == "PENDIENTE" || it.getString("state") == "ENVIANDO" }) return@LaunchedEffect
            delay(1_000)
        }
    }
    // Returns the form to a new group with no printer and the default port.
    fun clear() { editingId = null; name = ""; chosen = emptySet(); printer = null; host = ""; port = "9100" }

    Section(TornerenModule.KITCHEN_PRINTERS.title.uppercase()) {
        // The group name is cut to 40 characters.
        OutlinedTextField(name, { name = it.take(40) }, label = kitchenNameLabel, singleLine = true)
        categories.forEach { category ->
            Row(Modifier.toggleable(category in chosen) { chosen = if (it) chosen + category else chosen - category }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = category in chosen, onCheckedChange = null)
                Text(category)
            }
        }
        // detectPrintersInto fills the detected list and the message, and drives the detecting
        // flag that disables this button.
        OutlinedButton(enabled = !detecting.value, onClick = { detectPrintersInto(context, detected, message, detecting) }) {
            Text(if (detecting.value) "BUSCANDO…" else "DETECTAR IMPRESORAS")
        }
        detected.value.forEach { found ->
            ChoiceRow(printer?.id == found.id, { printer = found }) { Text("${found.name} · ${found.detail}", fontSize = 12.sp) }
        }
        // Spaces are trimmed on every change, so the host never has leading or trailing blanks.
        OutlinedTextField(host, { host = it.trim() }, label = printerAddressLabel, singleLine = true)
        OutlinedTextField(port, { port = it.filter(Char::isDigit) }, label = portLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // Builds a network printer by hand. With host "cocina" and an empty port, the id is
        // "net:cocina:9100" and the detail is "cocina:9100".
        OutlinedButton(enabled = host.isNotBlank(), onClick = {
            val p = port.toIntOrNull() ?: 9100
            printer = TornerenDetectedPrinter("net:$host:$p", "Impresora de red $host", TornerenPrinterConnection.NETWORK, "$host:$p")
        }, content = useNetworkPrinterOutlinedButton)
        printer?.let { Text("Impresora: ${it.name} · ${it.detail}", fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                message.value = runCatching {
                    val selected = printer
                    // With no printer, default settings are used. For a network printer, the
                    // detail is split at its last colon: "cocina:9100" gives host cocina and port
                    // 9100, and a non-numeric tail gives 9100.
                    val settings = if (selected == null) TornerenPrinterSettings() else TornerenPrinterSettings(
                        connection = selected.connection, paperWidth = selected.inferredPaperWidth, selectedPrinterId = selected.id, selectedPrinterName = selected.name,
                        networkHost = if (selected.connection == TornerenPrinterConnection.NETWORK) selected.detail.substringBeforeLast(':') else "",
                        networkPort = if (selected.connection == TornerenPrinterConnection.NETWORK) selected.detail.substringAfterLast(':').toIntOrNull() ?: 9100 else 9100
                    )
                    // Keeps the edited group's id, or makes a random UUID for a new group. The
                    // name is trimmed.
                    ProfessionalOperations.saveGroup(context, businessName, KitchenGroup(editingId ?: UUID.randomUUID().toString(), name.trim(), chosen, settings))
                    groups = ProfessionalOperations.groups(context, businessName)
                    // The form is cleared only when the save succeeds, so a failed save keeps what
                    // was typed.
                    clear()
                    "Grupo guardado"
                }.getOrElse { it.message ?: "No se pudo guardar el grupo" }
            }, content = saveGroupButton)
            // Shown only while editing, to leave the edit without saving.
            if (editingId != null) TextButton(onClick = ::clear, content = cancelEditTextButton)
        }
        if (message.value.isNotBlank()) Text(message.value, color = tornerenGold)
        groups.forEach { group ->
            Text("${group.name} · ${group.categories.joinToString()} · ${group.settings.selectedPrinterName}", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Fills the form from the group. The printer is rebuilt from its settings, with a
                // host:port detail only for network printers.
                TextButton(onClick = {
                    editingId = group.id; name = group.name; chosen = group.categories
                    printer = TornerenDetectedPrinter(group.settings.selectedPrinterId, group.settings.selectedPrinterName, group.settings.connection,
                        if (group.settings.connection == TornerenPrinterConnection.NETWORK) "${group.settings.networkHost}:${group.settings.networkPort}" else "", group.settings.paperWidth)
                }, content = editTextButton)
                // The list is read again whether or not the delete threw.
                TextButton(onClick = {
                    message.value = runCatching { ProfessionalOperations.deleteGroup(context, businessName, group.id); "Grupo eliminado" }.getOrElse { it.message ?: "Error" }
                    groups = ProfessionalOperations.groups(context, businessName)
                }, content = deleteTextButton)
                // The test print runs on the IO dispatcher and writes its result into the shared
                // message state.
                OutlinedButton(onClick = { scope.launch(Dispatchers.IO) { sendKitchenTest(context, businessName, group, message) } }, content = printTestOutlinedButton)
            }
        }
        jobs.forEach { job ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The job number is padded to three digits, so 7 shows as #007, followed by the
                // name stored in the job's group object.
                Text("#${job.getInt("number").toString().padStart(3, '0')} · ${job.getJSONObject("group").getString("name")} · ${job.getString("state")} · ${job.getString("message")}",
                    fontSize = 12.sp, modifier = Modifier.weight(1f))
                // A retry is offered for every state except ENVIADO.
                if (job.getString("state") != "ENVIADO") TextButton(onClick = { retrying = job.getString("id") }, content = retryTextButton)
            }
        }
    }
    // Confirming asks KitchenDispatch to retry the job and increases watch, so polling starts
    // again and shows the job's new state.
    retrying?.let { id ->
        AlertDialog(
            onDismissRequest = { retrying = null },
            containerColor = tillGround,
            titleContentColor = tornerenGold,
            textContentColor = tornerenWhite,
            title = retryQuestionLabel,
            text = retryWarningLabel,
            confirmButton = {
                Button(onClick = {
                    message.value = runCatching { KitchenDispatch.retry(context, businessName, id); "Reintentando comanda" }.getOrElse { it.message ?: "Error" }
                    retrying = null
                    watch++
                }, content = retryTextButton2)
            },
            dismissButton = { TextButton(onClick = { retrying = null }, content = backTextButton3) }
        )
    }
}
