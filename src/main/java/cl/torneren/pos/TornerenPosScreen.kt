/*
 * Runs the till of the point-of-sale app as one Compose screen. All session state lives in
 * remembered values at the top of TornerenPosScreen, and a `when` picks one screen from it in a
 * fixed priority: time clock, login, responsibilities, required closure, admin panel, professional
 * panel, history, then the clock, pending-close and Cloud gates, opening, and selling. Button
 * callbacks launch suspend helpers on the main dispatcher, and those helpers write their results
 * back into the same state, which then decides the next screen. saveSale turns the cart into a
 * stored sale and then prints it, applies inventory and stock, and hands it to the kitchen and the
 * customer display; cancelSale reverses a sale, and both share changeStock.
 */
package cl.torneren.pos

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.torneren.pos.data.SaleDao
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.data.UserDao
import cl.torneren.pos.data.sampleProducts
import cl.torneren.pos.model.CashSession
import cl.torneren.pos.model.Sale
import cl.torneren.pos.model.SaleItem
import cl.torneren.pos.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The main screen's colours, shared with ComposableSingletons' labels. */
internal val tornerenGold = Color(0xFFFFC857)
internal val tornerenWhite = Color.White
internal val tornerenMuted = Color(0xFF8FA1B9)

/** The till's own dark ground, where the gold and white labels read, and its cards. */
internal val tillGround = Color(0xFF101820)
internal val tillCard = Color(0xFF1B2C40)

/**
 * Built once at file level, so every OnTillGround call reuses the same scheme instead of building
 * a new one on each composition.
 */
private val tillScheme = darkColorScheme()

/** Material's dark scheme on the till's dark ground, so typed text and disabled buttons read there in every theme. */
@Composable
internal fun OnTillGround(content: @Composable () -> Unit) = MaterialTheme(colorScheme = tillScheme, content = content)

/**
 * Handle for the fixed labels, titles and empty slots that the screens below pass as button
 * content and dialog parts.
 */
private val S = ComposableSingletons.MainActivityKt

/**
 * The order here is the order of the buttons in the payment dialog. "EFECTIVO" is also matched
 * literally there to open the cash-received dialog, so renaming it changes which method asks for
 * change.
 */
internal val paymentMethods = listOf("EFECTIVO", "DÉBITO", "CRÉDITO", "TRANSFERENCIA")

/**
 * The employee a PIN finds, from the same source restoreOpenSession asks: Cloud staff when the
 * device is Cloud-managed, local users otherwise.
 */
internal suspend fun findEmployeeByPin(context: Context, userDao: UserDao, pin: String): TornerenSessionUser? =
    if (TornerenCloudStaffStorage.isCloudManaged(context)) TornerenCloudStaffStorage.findActiveByPin(context, pin)
    else userDao.getUserByPin(pin)?.let { TornerenSessionUser(it.id, it.name, it.role) }

/** The cart's lines in product order, as the customer display and the open tickets take them. */
internal fun cartLines(cart: Map<Int, Int>, products: List<PosProduct>): List<ProfessionalLine> =
    cart.entries.sortedBy { it.key }.mapNotNull { (id, quantity) ->
        products.firstOrNull { it.id == id }?.let { ProfessionalLine(it.id, it.name, it.category, quantity, it.price) }
    }

/** Shows a toast, from the main thread at once and from any other through its looper. */
internal fun toast(context: Context, message: String) {
    // Wrapped in a lambda so the same call can run at once or be posted. LENGTH_LONG keeps save,
    // print and sync messages on screen longer than the till's short stock toasts.
    val show = { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    // A toast needs the main looper. Posting through a Handler lets suspend helpers and callbacks
    // on other threads report errors without crashing.
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
}

/**
 * The till: PIN login, the cashier's responsibilities, the cash session's gates and opening,
 * selling, the sales history, the close, and the app update offer.
 */
@Composable
fun TornerenPosScreen(
    currentTheme: TornerenThemeMode,
    onThemeChange: (TornerenThemeMode) -> Unit
) {
    val context = LocalContext.current
    val palette = LocalTornerenPalette.current
    val scope = rememberCoroutineScope()
    // remember keeps one database handle and its DAOs across recompositions instead of asking
    // getDatabase on every frame.
    val database = remember { TornerenDatabase.getDatabase(context) }
    val userDao = remember { database.userDao() }
    val saleDao = remember { database.saleDao() }
    val cashSessionDao = remember { database.cashSessionDao() }
    // Read once when the screen enters composition and falls back to "Mi negocio" when there is no
    // cached licence info. This name keys sales, order numbers, tickets and cash movements below.
    val businessName = remember { TornerenLicenseManager.loadCachedInfo(context)?.businessName ?: "Mi negocio" }

    val pinInput = remember { mutableStateOf("") }
    val loginError = remember { mutableStateOf(false) }
    val loggedUser = remember { mutableStateOf<TornerenSessionUser?>(null) }
    val responsibilitiesAccepted = remember { mutableStateOf(false) }
    val sessionPin = remember { mutableStateOf("") }
    val currentCashSession = remember { mutableStateOf<CashSession?>(null) }
    // Starts at 1 only for display. It is recomputed from the database when the till is shown and
    // set to the saved number plus one after each sale.
    val currentOrderNumber = remember { mutableIntStateOf(1) }

    // Starts true, so the offline gate is not chosen until checkCloudOnline has actually reported
    // a failure.
    val cloudOnline = remember { mutableStateOf(true) }
    val cloudChecking = remember { mutableStateOf(false) }
    val cashGateWarning = remember { mutableStateOf("") }
    val clockWarning = remember { mutableStateOf("") }
    val hasPendingClosedSession = remember { mutableStateOf(false) }
    val openingCashText = remember { mutableStateOf("") }

    // Loaded once, with sampleProducts passed to the storage as the default set. After that the
    // list is replaced as a whole by changeStock results and by the admin panel, which receives
    // this state.
    val products = remember { mutableStateOf(CatalogStorage.loadProducts(context, sampleProducts)) }
    val categories = remember { mutableStateOf(CatalogStorage.loadCategories(context, sampleProducts.map { it.category }.distinct())) }
    // Maps product id to quantity. As a snapshot map, each edit recomposes the till and feeds the
    // customer-display effect through cartSnapshot.
    val cart: SnapshotStateMap<Int, Int> = remember { mutableStateMapOf() }
    val activeTicketId = remember { mutableStateOf<String?>(null) }
    val ticketCustomer = remember { mutableStateOf("") }
    val showProfessional = remember { mutableStateOf(false) }
    val showSalesHistory = remember { mutableStateOf(false) }
    // True, so an administrator lands on the admin panel right after login. logout sets it back to
    // true for the next one.
    val showAdminPanel = remember { mutableStateOf(true) }
    val showTimeClock = remember { mutableStateOf(false) }

    val showCloseCashDialog = remember { mutableStateOf(false) }
    val closingCashText = remember { mutableStateOf("") }
    val closingDifferenceReason = remember { mutableStateOf("") }
    // This and the next four totals are filled by loadSessionTotals before it opens the close
    // dialog, and the dialog only reads them.
    val cashSales = remember { mutableIntStateOf(0) }
    val debitSales = remember { mutableIntStateOf(0) }
    val creditSales = remember { mutableIntStateOf(0) }
    val transferSales = remember { mutableIntStateOf(0) }
    val shiftTotalSales = remember { mutableIntStateOf(0) }

    // Null hides the update dialog. It stays null when the check finds nothing, and the "later"
    // button sets it back to null.
    val availableUpdate = remember { mutableStateOf<TornerenAppUpdateInfo?>(null) }
    val updateInstallError = remember { mutableStateOf<String?>(null) }
    val installingUpdate = remember { mutableStateOf(false) }

    // The demo administrator (PIN 1234) is the first user of a new device; then the update offer.
    LaunchedEffect(Unit) {
        // Keys on active users only, so a device whose users were all deactivated also gets the
        // demo administrator again.
        if (userDao.getActiveUsers().isEmpty()) {
            userDao.insertUser(User(name = "Administrador", role = "ADMIN", pin = "1234"))
        }
        // Runs after the seeding finishes, because both steps share this one-shot effect.
        availableUpdate.value = TornerenUpdateManager.checkForUpdate(context)
    }

    // Returns to the login screen by clearing the user and everything tied to the shift: cart,
    // open ticket, customer and view flags. The next cashier therefore starts empty, and
    // showAdminPanel goes back to true for the next administrator.
    fun logout() {
        loggedUser.value = null
        responsibilitiesAccepted.value = false
        sessionPin.value = ""
        currentCashSession.value = null
        cart.clear()
        activeTicketId.value = null
        ticketCustomer.value = ""
        showSalesHistory.value = false
        showProfessional.value = false
        showAdminPanel.value = true
    }

    // Read into a local val so the `when` branches below can smart-cast it to non-null once the
    // `user == null` branches have been passed.
    val user = loggedUser.value
    // Each entry to the till asks Cloud first, then whether an earlier close is unconfirmed.
    LaunchedEffect(user, responsibilitiesAccepted.value) {
        if (user != null && responsibilitiesAccepted.value) {
            // checkCloudOnline writes cloudOnline itself. Pending closes are only asked about when
            // Cloud answered, because their confirmation lives there.
            checkCloudOnline(context, cloudChecking, cloudOnline)
            if (cloudOnline.value) checkPendingClosedSessions(context, cashSessionDao, businessName, hasPendingClosedSession, cashGateWarning)
        }
    }

    // The customer display serves while someone is logged in with the module on, and shows the cart.
    // Switched on in the professional panel, it is already serving: only the effect that started it stops it.
    val displayOn = user != null && ProfessionalAccess.enabled(context, TornerenModule.CUSTOMER_DISPLAY)
    // Keyed on displayOn, so logging out or switching the module off disposes the started server.
    // When the display is off, the effect only returns a no-op disposal.
    DisposableEffect(displayOn) {
        if (displayOn) { CustomerDisplayServer.start(context); CustomerDisplayDisposable() } else onDispose {}
    }
    // An emptied cart shows an empty order, except the one a sale empties: its message stays until the next item.
    val saleShown = remember { mutableStateOf(false) }
    // A plain copy is used as the key because the state map stays the same object after every
    // edit. Keying on the map itself would not relaunch the effect when its contents change.
    val cartSnapshot = cart.toMap()
    LaunchedEffect(cartSnapshot, displayOn) {
        // Any item clears the flag, so the display follows the cart again. After a sale, saveSale
        // sets the flag and empties the cart; this effect then sees an empty snapshot and
        // publishes nothing, so the thank-you message stays up.
        if (cartSnapshot.isNotEmpty()) saleShown.value = false
        if (displayOn && !saleShown.value) CustomerDisplayServer.publish(businessName, cartLines(cartSnapshot, products.value))
    }

    // Read once per composition, like user, so the branches and the close dialog all see the same
    // session.
    val session = currentCashSession.value
    // Only the first matching branch is shown. For example, an administrator whose session was
    // opened on an earlier business day gets the required closure before the admin panel.
    when {
        // The time clock can only be reached while nobody is logged in. Its back button just
        // clears the flag and returns to login.
        user == null && showTimeClock.value -> OnTillGround { Column(
            Modifier.fillMaxSize().background(tillGround).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(onClick = { showTimeClock.value = false }, content = volverTextButton)
            if (ProfessionalAccess.enabled(context, TornerenModule.TIME_CLOCK)) TimeClockSection(businessName, userDao)
            else Text("Función desactivada o no incluida en la licencia", color = tornerenWhite)
        } }

        // The login button launches restoreOpenSession on the main dispatcher. That call fills the
        // user, the open session, the responsibilities flag and the order number, or it sets
        // loginError.
        user == null -> LoginPanel(businessName, pinInput, loginError, onTimeClock = { showTimeClock.value = true }) {
            scope.launch(Dispatchers.Main) {
                restoreOpenSession(
                    context, userDao, cashSessionDao, businessName, saleDao, pinInput,
                    currentCashSession, loggedUser, responsibilitiesAccepted, sessionPin,
                    loginError, currentOrderNumber
                )
            }
        }

        // From here on, user is non-null. Accepting the responsibilities also relaunches the Cloud
        // and pending-close checks above.
        !responsibilitiesAccepted.value -> CashResponsibilitiesScreen(
            cashierName = user.name,
            onAccept = { responsibilitiesAccepted.value = true },
            onLogout = ::logout
        )

        // A session opened on an earlier business day blocks every branch below, including the
        // admin panel and selling, until it is closed. Closing it logs out, so the next login
        // starts from the opening gate.
        session != null && cashBusinessDay(session.openedAt) != cashBusinessDay(System.currentTimeMillis()) -> RequiredCashClosureScreen(
            context = context,
            session = session,
            closedBy = user.name,
            userId = user.id,
            authenticateEmployee = { pin -> findEmployeeByPin(context, userDao, pin) },
            onClosed = ::logout,
            onLogout = ::logout
        )

        // This comes before the clock, pending-close and Cloud gates, so an administrator can
        // reach the panel even while those gates would block selling.
        user.role == "ADMIN" && showAdminPanel.value -> TornerenAdminPanel(
            user, businessName, sessionPin, loggedUser, products, categories, currentTheme, onThemeChange,
            onTill = { showAdminPanel.value = false },
            onLogout = ::logout
        )

        // Receives the cart, the ticket state and its own visibility flag, so open tickets can be
        // loaded into or parked from the till's cart.
        showProfessional.value -> TornerenProfessionalPanel(
            businessName, user, session, saleDao, userDao, products, cart, activeTicketId, ticketCustomer, showProfessional
        )

        // canCancelPaidSale is true for every role here. Each cancellation goes through
        // cancelSale, and the Pair it returns carries the success flag and the message.
        showSalesHistory.value -> SalesHistoryScreen(
            onBack = { showSalesHistory.value = false },
            currentUserName = user.name,
            canCancelPaidSale = true,
            currentSessionOpenedAt = session?.openedAt,
            onCancelSale = { sale, reason, items -> cancelSale(context, saleDao, products, sale, reason, items, user) }
        )

        // Set by the opening action or by the recheck button. It blocks both opening and selling
        // until the device clock passes the check again.
        clockWarning.value.isNotBlank() -> CashControlBlockingScreen(
            heading = "FECHA Y HORA POR CORREGIR",
            detail = clockWarning.value,
            actionLabel = "ABRIR AJUSTES DE FECHA Y HORA",
            onAction = { TornerenClockGuard.openDateTimeSettings(context) },
            onLogout = ::logout,
            secondaryActionLabel = "REVERIFICAR FECHA Y HORA",
            onSecondaryAction = { scope.launch(Dispatchers.Main) { checkRecoveryClock(context, clockWarning, cashGateWarning) } }
        )

        hasPendingClosedSession.value -> CashControlBlockingScreen(
            heading = "CIERRE SIN CONFIRMAR EN CLOUD",
            detail = cashGateWarning.value.ifBlank { "Hay un cierre sin confirmar. Sincroniza y regulariza la caja anterior." },
            actionLabel = "SINCRONIZAR Y REINTENTAR",
            onAction = {
                scope.launch(Dispatchers.Main) {
                    // Flushes and refreshes first, so the pending-close check that follows sees
                    // whatever the flush delivered to Cloud.
                    flushAndRefreshCashSession(context, currentCashSession, cashSessionDao, cashGateWarning)
                    checkPendingClosedSessions(context, cashSessionDao, businessName, hasPendingClosedSession, cashGateWarning)
                }
            },
            onLogout = ::logout
        )

        // The button text switches to "VERIFICANDO…" while cloudChecking is true, showing that a
        // retry is running.
        !cloudOnline.value -> CashControlBlockingScreen(
            heading = "SIN CONEXIÓN CON LUXCENIT CLOUD",
            detail = cashGateWarning.value.ifBlank { "La caja requiere conexión Cloud para abrir y vender." },
            actionLabel = if (cloudChecking.value) "VERIFICANDO…" else "REINTENTAR CONEXIÓN",
            onAction = {
                scope.launch(Dispatchers.Main) {
                    checkCloudOnline(context, cloudChecking, cloudOnline)
                    // Clears the old warning only once Cloud answers, so the offline detail does
                    // not carry over onto the opening panel.
                    if (cloudOnline.value) cashGateWarning.value = ""
                }
            },
            onLogout = ::logout
        )

        // The field only holds digits, and the button needs it non-blank, so the amount parses
        // unless it is too large for an Int; toIntOrNull then gives 0.
        session == null -> OpeningPanel(user, openingCashText, cashGateWarning, ::logout) {
            scope.launch(Dispatchers.Main) {
                // Builds the action with every state it writes and invokes it at once. It can set
                // the session, the order number and any of the gate warnings.
                OpenCashSessionAction(
                    context, cashSessionDao, businessName, saleDao, openingCashText.value.toIntOrNull() ?: 0,
                    cloudOnline, cashGateWarning, clockWarning, hasPendingClosedSession, loggedUser,
                    currentCashSession, currentOrderNumber, openingCashText
                )()
            }
        }

        else -> {
            // Worked out again each time the till is shown, since the panel may change the reset mode.
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) inside this branch runs every time the branch re-enters
                // composition, for example when coming back from the panel or the history. The
                // bounds depend on the reset mode and the session.
                val (min, max) = getOrderNumberBounds(context, currentCashSession, session)
                currentOrderNumber.intValue = saleDao.getNextOrderNumber(businessName, min, max)
            }
            TillPanel(
                businessName, user, products.value, categories.value, cart, currentOrderNumber.intValue,
                onHistory = { showSalesHistory.value = true },
                onProfessional = { showProfessional.value = true },
                onClose = {
                    scope.launch(Dispatchers.Main) {
                        // loadSessionTotals fills the five totals and then raises
                        // showCloseCashDialog, so the dialog never shows stale sums.
                        loadSessionTotals(saleDao, session, cashSales, debitSales, creditSales, transferSales, shiftTotalSales, showCloseCashDialog)
                    }
                },
                onLogout = ::logout,
                onPanel = if (user.role == "ADMIN") ({ showAdminPanel.value = true }) else null,
                onPay = { method ->
                    scope.launch(Dispatchers.Main) {
                        // saveSale reads the cart at the moment it runs, not the total shown when
                        // the payment was chosen.
                        saveSale(context, saleDao, businessName, user, session, products, cart, method, activeTicketId, ticketCustomer, currentOrderNumber, saleShown)
                    }
                }
            )
        }
    }

    // Drawn on top of whatever the `when` chose, but only while both a session and a user exist.
    if (showCloseCashDialog.value && session != null && user != null) {
        // Remembered per session id. It is computed when the dialog enters composition and again
        // each time it reopens, because closing the dialog drops it from composition.
        val movementNet = remember(session.id) { ProfessionalOperations.cashNet(context, businessName, session.id).toInt() }
        CloseCashDialog(session, cashSales.intValue, debitSales.intValue, creditSales.intValue, transferSales.intValue,
            shiftTotalSales.intValue, movementNet, closingCashText, closingDifferenceReason,
            onDismiss = { showCloseCashDialog.value = false }
        ) { counted, expected ->
            scope.launch(Dispatchers.Main) {
                // The difference is counted minus expected. For example, counted 48500 against
                // expected 50000 gives -1500, a shortage.
                closeCashSession(
                    cashSessionDao, session, counted, expected, counted - expected, movementNet, context, loggedUser,
                    closingDifferenceReason, cashSales, debitSales, creditSales, transferSales, shiftTotalSales,
                    currentCashSession, closingCashText, showCloseCashDialog
                )
                // closeCashSession may clear loggedUser. If it does, logout resets the rest of the
                // shift state too.
                if (loggedUser.value == null) logout()
            }
        }
    }

    // Shown over every screen, including login. onDismissRequest does nothing, so tapping outside
    // never closes it.
    availableUpdate.value?.let { update -> OnTillGround {
        AlertDialog(
            onDismissRequest = {},
            containerColor = tillGround,
            titleContentColor = tornerenGold,
            textContentColor = tornerenWhite,
            title = S.newVersionTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Adds " · obligatoria" for mandatory updates, which also drop the "later"
                    // button below.
                    Text("Versión ${update.versionName}${if (update.mandatory) " · obligatoria" else ""}")
                    update.releaseNotes?.let { Text(it) }
                    // Set by installUpdate when the download or install fails. The install button
                    // clears it on each new attempt.
                    updateInstallError.value?.let { Text(it, color = palette.danger) }
                }
            },
            confirmButton = {
                Button(enabled = !installingUpdate.value, onClick = {
                    installingUpdate.value = true
                    updateInstallError.value = null
                    scope.launch(Dispatchers.Main) { installUpdate(update, context, updateInstallError, installingUpdate) }
                }) { Text(if (installingUpdate.value) "DESCARGANDO…" else "INSTALAR") }
            },
            dismissButton = if (update.mandatory) null else {
                { TextButton(onClick = { availableUpdate.value = null }, content = S.laterTextButton) }
            }
        )
    } }
}

/**
 * The PIN entry shown while nobody is logged in. Its login button only fires onLogin, and the PIN
 * itself is read from pinInput by restoreOpenSession.
 */
@Composable
private fun LoginPanel(businessName: String, pinInput: MutableState<String>, loginError: MutableState<Boolean>, onTimeClock: () -> Unit, onLogin: () -> Unit) {
    val palette = LocalTornerenPalette.current
    Column(
        Modifier.fillMaxSize().background(palette.background).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("TORNEREN POS", color = palette.primary, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text(businessName, color = palette.textMuted, fontSize = 15.sp)
        // Non-digits are dropped as they are typed, and any edit hides the "PIN incorrecto"
        // message from the last attempt.
        OutlinedTextField(
            value = pinInput.value,
            onValueChange = { pinInput.value = it.filter(Char::isDigit); loginError.value = false },
            label = S.accessPinLabel,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth()
        )
        if (loginError.value) {
            Text("PIN incorrecto", color = palette.danger, fontWeight = FontWeight.Bold)
        }
        Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text("INGRESAR", fontWeight = FontWeight.Bold) }
        OutlinedButton(onClick = onTimeClock, modifier = Modifier.fillMaxWidth(), content = S.timeClockButton)
    }
}

/**
 * Collects the opening cash amount. onOpen reads openingCashText itself, and any gate warning left
 * from the last attempt is shown under the field.
 */
@Composable
private fun OpeningPanel(
    user: TornerenSessionUser,
    openingCashText: MutableState<String>,
    cashGateWarning: MutableState<String>,
    onLogout: () -> Unit,
    onOpen: () -> Unit
) = OnTillGround {
    Column(
        Modifier.fillMaxSize().background(tillGround).verticalScroll(rememberScrollState()).padding(26.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
    ) {
        Text("APERTURA DE CAJA", color = tornerenGold, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("Turno de ${user.name}", color = tornerenWhite, fontSize = 18.sp)
        OutlinedTextField(
            value = openingCashText.value,
            onValueChange = { openingCashText.value = it.filter(Char::isDigit) },
            label = S.openingCashLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        if (cashGateWarning.value.isNotBlank()) {
            Text(cashGateWarning.value, color = tornerenGold, fontWeight = FontWeight.Bold)
        }
        // Disabled while the field is empty, so a session is only opened after the cashier types
        // an amount, even "0".
        Button(onClick = onOpen, enabled = openingCashText.value.isNotBlank(), modifier = Modifier.fillMaxWidth(), content = S.openCashButton)
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), content = S.tillLogoutButton)
    }
}

/**
 * The selling screen. It builds the cart from category cards, typed barcodes or the camera, shows
 * each line with plus and minus buttons, and hands the chosen method to onPay; cash payments first
 * go through a dialog that checks the amount received.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TillPanel(
    businessName: String,
    user: TornerenSessionUser,
    products: List<PosProduct>,
    categories: List<String>,
    cart: SnapshotStateMap<Int, Int>,
    orderNumber: Int,
    onHistory: () -> Unit,
    onProfessional: () -> Unit,
    onClose: () -> Unit,
    onLogout: () -> Unit,
    onPanel: (() -> Unit)?,
    onPay: (String) -> Unit
) = OnTillGround {
    val context = LocalContext.current
    // Starts on the first category, or blank when there are none. Because it is remembered, a
    // later change to the category list does not reset it.
    val selectedCategory = remember { mutableStateOf(categories.firstOrNull().orEmpty()) }
    val barcode = remember { mutableStateOf("") }
    val showPayment = remember { mutableStateOf(false) }
    val showCash = remember { mutableStateOf(false) }
    val cashReceived = remember { mutableStateOf("") }
    // Inactive products are left out of the grid, the barcode search, the cart rows and the total.
    // They can still sit in the cart map.
    val active = products.filter { it.active }
    // Ids with no active product count as 0. For example, a cart of {3: 2, 7: 1} with prices 1500
    // and 2000 gives 5000.
    val total = cart.entries.sumOf { (id, quantity) -> (active.firstOrNull { it.id == id }?.price ?: 0) * quantity }

    // Checks stock only for products that track it. With stock 2 and 2 already in the cart, next
    // is 3 > 2, so it shows a toast and leaves the cart unchanged.
    fun add(product: PosProduct) {
        val next = (cart[product.id] ?: 0) + 1
        if (product.trackStock && next > product.stock) {
            Toast.makeText(context, "Sin stock suficiente de ${product.name}", Toast.LENGTH_SHORT).show()
        } else {
            cart[product.id] = next
        }
    }

    fun addByBarcode(code: String) {
        // Compares against the trimmed code, and a blank product barcode never matches, so an
        // empty scan cannot pick a product.
        val product = active.firstOrNull { it.barcode.isNotBlank() && it.barcode == code.trim() }
        if (product == null) Toast.makeText(context, "Código no encontrado: $code", Toast.LENGTH_SHORT).show() else add(product)
        // The field is cleared whether or not the code was found.
        barcode.value = ""
    }

    Column(
        Modifier.fillMaxSize().background(tillGround).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Pads to three digits, so 7 shows as "#007", while 1234 stays as it is.
        Text("$businessName · Pedido #${orderNumber.toString().padStart(3, '0')}", color = tornerenGold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Cajero: ${user.name}", color = tornerenMuted)
        onPanel?.let { TextButton(onClick = it, content = S.backToPanelTextButton) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onHistory, content = S.salesHistoryButton)
            OutlinedButton(onClick = onClose, content = S.closeShiftButton)
            OutlinedButton(onClick = onLogout, content = S.tillLogoutButton)
        }
        OutlinedButton(onClick = onProfessional, content = S.professionalFunctionsButton)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            categories.forEach { category ->
                val selected = category == selectedCategory.value
                Button(
                    onClick = { selectedCategory.value = category },
                    colors = ButtonDefaults.buttonColors(containerColor = if (selected) tornerenGold else Color(0xFF24415F), contentColor = if (selected) tillGround else tornerenWhite)
                ) { Text(category, fontSize = 12.sp) }
            }
        }
        // Shows the active products of the selected category in rows of three cards.
        active.filter { it.category == selectedCategory.value }.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { product ->
                    Card(
                        onClick = { add(product) },
                        modifier = Modifier.weight(1f),
                        colors = CardDefaults.cardColors(containerColor = tillCard, contentColor = tornerenWhite)
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(product.name, fontWeight = FontWeight.Bold)
                            Text(cashCLP(product.price), color = tornerenGold)
                            if (product.trackStock) Text("Stock: ${product.stock}", color = tornerenMuted, fontSize = 12.sp)
                        }
                    }
                }
                // Fills a short last row with empty weighted columns, so the cards keep the same
                // width. Seven products make rows of 3, 3 and 1, and the last row gets two blanks.
                repeat(3 - row.size) { Column(Modifier.weight(1f)) {} }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = barcode.value,
                onValueChange = { barcode.value = it },
                label = S.barcodeInputLabel,
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = { addByBarcode(barcode.value) }, enabled = barcode.value.isNotBlank(), content = S.addBarcodeButton)
            // The camera scan needs an Activity context. With any other context, the button does
            // nothing.
            OutlinedButton(onClick = {
                (context as? Activity)?.let { activity ->
                    BarcodeScannerManager.scan(activity, ::addByBarcode) { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                }
            }, content = S.cameraButton)
        }
        // Lists the lines in product id order, the same order cartLines and saveSale use. Ids
        // without an active product are skipped.
        cart.entries.sortedBy { it.key }.forEach { (id, quantity) ->
            val product = active.firstOrNull { it.id == id } ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$quantity × ${product.name}", color = tornerenWhite, modifier = Modifier.weight(1f))
                Text(cashCLP(product.price * quantity), color = tornerenWhite)
                // At quantity 1, minus removes the entry instead of storing 0, so the map never
                // keeps zero lines.
                OutlinedButton(onClick = { if (quantity > 1) cart[id] = quantity - 1 else cart.remove(id) }, content = S.minusButton)
                OutlinedButton(onClick = { add(product) }, content = S.plusButton)
            }
        }
        Text("TOTAL ${cashCLP(total)}", color = tornerenGold, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        // Enabled by a non-empty cart map, regardless of the total.
        Button(onClick = { showPayment.value = true }, enabled = cart.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text("COBRAR", fontWeight = FontWeight.Bold)
        }
    }

    // Closes itself before acting. Every method but EFECTIVO pays at once, while EFECTIVO opens
    // the cash dialog instead.
    if (showPayment.value) {
        AlertDialog(
            onDismissRequest = { showPayment.value = false },
            containerColor = tillGround,
            textContentColor = tornerenWhite,
            title = S.paymentMethodTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Buttons follow the order of paymentMethods.
                    paymentMethods.forEach { method ->
                        Button(onClick = {
                            showPayment.value = false
                            if (method == "EFECTIVO") showCash.value = true else onPay(method)
                        }, modifier = Modifier.fillMaxWidth()) { Text(method) }
                    }
                }
            },
            confirmButton = S.emptySlot,
            dismissButton = { TextButton(onClick = { showPayment.value = false }, content = S.cancelPaymentMethodTextButton) }
        )
    }

    if (showCash.value) {
        // An empty field counts as 0 received, so the change line shows the full total as missing.
        val received = cashReceived.value.toIntOrNull() ?: 0
        AlertDialog(
            onDismissRequest = { showCash.value = false },
            containerColor = tillGround,
            textContentColor = tornerenWhite,
            title = S.cashPaymentTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Total: ${cashCLP(total)}")
                    OutlinedTextField(
                        value = cashReceived.value,
                        onValueChange = { cashReceived.value = it.filter(Char::isDigit) },
                        label = S.cashReceivedLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // With a total of 5000, receiving 10000 shows change of 5000, while receiving
                    // 3000 shows 2000 still missing.
                    if (received >= total) Text("Vuelto: ${cashCLP(received - total)}", color = tornerenGold, fontWeight = FontWeight.Bold)
                    else Text("Faltan ${cashCLP(total - received)}", color = tornerenMuted)
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (received < total) {
                        // The payment is refused while the amount received is below the total. The
                        // dialog stays open with its amount.
                        Toast.makeText(context, "El dinero recibido no alcanza para el total", Toast.LENGTH_SHORT).show()
                    } else {
                        // Closes the dialog and clears the amount before paying, so the next cash
                        // sale starts from an empty field.
                        showCash.value = false
                        cashReceived.value = ""
                        onPay("EFECTIVO")
                    }
                }, content = S.confirmCashPaymentButton)
            },
            dismissButton = { TextButton(onClick = { showCash.value = false }, content = S.cancelCashPaymentTextButton) }
        )
    }
}

/**
 * Shows the shift's totals by method and the expected cash, takes the counted cash, and asks for a
 * reason when they differ. onConfirm only fires once both checks pass.
 */
@Composable
private fun CloseCashDialog(
    session: CashSession,
    cash: Int,
    debit: Int,
    credit: Int,
    transfer: Int,
    total: Int,
    movementNet: Int,
    closingCashText: MutableState<String>,
    closingDifferenceReason: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (counted: Int, expected: Int) -> Unit
) = OnTillGround {
    val context = LocalContext.current
    // Only cash counts toward the drawer; debit, credit and transfer sales are shown but left out.
    // For example, opening 20000, cash sales 35000 and movements -5000 give 50000.
    val expected = session.openingCash + cash + movementNet
    // Null while the field is empty, which hides the difference line and blocks the confirm
    // button.
    val counted = closingCashText.value.toIntOrNull()
    // Falls back to 0 when nothing is typed, so the reason check cannot fire before a count
    // exists.
    val difference = counted?.let { it - expected } ?: 0
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = tillGround,
        textContentColor = tornerenWhite,
        title = S.closeShiftTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Efectivo ${cashCLP(cash)} · Débito ${cashCLP(debit)}")
                Text("Crédito ${cashCLP(credit)} · Transferencias ${cashCLP(transfer)}")
                Text("Total del turno: ${cashCLP(total)}")
                Text("Movimientos de caja: ${cashCLP(movementNet)}")
                Text("Efectivo esperado: ${cashCLP(expected)}", color = tornerenGold, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = closingCashText.value,
                    onValueChange = { closingCashText.value = it.filter(Char::isDigit) },
                    label = S.countedCashLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                if (counted != null) Text("Diferencia: ${cashCLP(difference)}", color = tornerenGold)
                // The reason field only appears for a non-zero difference, and its text is cut to
                // 500 characters as it is typed.
                if (counted != null && difference != 0) {
                    OutlinedTextField(
                        value = closingDifferenceReason.value,
                        onValueChange = { closingDifferenceReason.value = it.take(500) },
                        label = S.differenceReasonLabel
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                when {
                    // Checked in order: a missing count first, then a missing reason for a
                    // non-zero difference, and only then the close.
                    counted == null -> Toast.makeText(context, "Ingresa el efectivo contado", Toast.LENGTH_SHORT).show()
                    difference != 0 && closingDifferenceReason.value.isBlank() ->
                        Toast.makeText(context, "Explica la diferencia antes de cerrar", Toast.LENGTH_SHORT).show()
                    else -> onConfirm(counted, expected)
                }
            }, content = S.confirmCloseShiftButton)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.cancelCloseShiftTextButton) }
    )
}

/**
 * Saves the cart as a sale with the next order number, prints it, takes its inventory and stock,
 * syncs it, and hands its lines to the kitchen groups and the customer display.
 */
private suspend fun saveSale(
    context: Context,
    saleDao: SaleDao,
    businessName: String,
    user: TornerenSessionUser,
    session: CashSession,
    products: MutableState<List<PosProduct>>,
    cart: SnapshotStateMap<Int, Int>,
    paymentMethod: String,
    activeTicketId: MutableState<String?>,
    ticketCustomer: MutableState<String>,
    currentOrderNumber: androidx.compose.runtime.MutableIntState,
    saleShown: MutableState<Boolean>
) {
    // Pairs each cart entry with its product from the full list, not only the active one, in
    // product id order. Ids no longer in the catalog are dropped.
    val lines = cart.entries.sortedBy { it.key }.mapNotNull { (id, quantity) -> products.value.firstOrNull { it.id == id }?.let { it to quantity } }
    // Nothing is saved when no cart line matches a product, and the cart stays as it is.
    if (lines.isEmpty()) return
    // Recomputes the total from these lines rather than using the figure shown on the till.
    val total = lines.sumOf { (product, quantity) -> product.price * quantity }
    // Wraps the session in a fresh state only because getOrderNumberBounds takes one. The number
    // is then taken from the database at save time, not from the number on screen.
    val bounds = getOrderNumberBounds(context, mutableStateOf(session), session)
    val orderNumber = saleDao.getNextOrderNumber(businessName, bounds.first, bounds.second)
    val ticketId = activeTicketId.value
    val dateTime = System.currentTimeMillis()
    // The sale, its items and the optional ticket id are stored in one DAO call. SaleItem uses
    // saleId 0 because the DAO receives the sale alongside its items.
    val saleId = try {
        saleDao.insertSaleWithItems(
            Sale(
                foodTruck = businessName, orderNumber = orderNumber, customerName = ticketCustomer.value.ifBlank { null },
                total = total, paymentMethod = paymentMethod, dateTime = dateTime,
                cashierName = user.name, cashierCloudId = user.cloudId
            ),
            lines.map { (product, quantity) ->
                SaleItem(saleId = 0, productId = product.id, cloudProductId = product.cloudId.ifBlank { null }, productName = product.name, quantity = quantity, unitPrice = product.price)
            },
            ticketId
        )
    } catch (e: IllegalStateException) {
        // On IllegalStateException, the DAO's message is shown and nothing after this runs, so the
        // cart, ticket and order number stay for another try.
        toast(context, e.message ?: "No se pudo guardar la venta")
        return
    }
    // Removing the paid ticket is best effort; a failure here does not undo the stored sale.
    if (ticketId != null) runCatching { ProfessionalOperations.removeTicket(context, businessName, ticketId) }
    // Taken before the cart is cleared, since the kitchen and the display below need the lines.
    val professionalLines = cartLines(cart, products.value)
    // Set before clearing the cart, so the display effect sees the empty cart with the flag
    // already raised and does not overwrite the thank-you message.
    saleShown.value = true
    cart.clear()
    activeTicketId.value = null
    ticketCustomer.value = ""
    // Shows the next number at once. The database is still asked again on the next sale.
    currentOrderNumber.intValue = orderNumber + 1

    val printItems = lines.map { (product, quantity) -> TornerenPrintSaleItem(product.name, quantity, product.price) }
    // Printing gets its own copy of the lines. Its outcome only produces a toast, so a print
    // failure does not affect the saved sale.
    TornerenPrinterManager.printSale(context, businessName, orderNumber, printItems, total, paymentMethod) { _, message -> toast(context, message) }

    val device = TornerenLicenseManager.deviceUuid(context)
    // The movement key joins the device id, the sale id and the save time. Products without a
    // cloud id are keyed by their local id as text.
    InventoryRecipeStorage.applySaleLocally(
        context, saleId, "$device-sale-$saleId-$dateTime", orderNumber, user.name,
        lines.map { (product, quantity) -> InventorySaleLine(product.cloudId.ifBlank { product.id.toString() }, product.name, product.category, quantity) }
    )
    // Quantities are negated, so selling 2 of a tracked product with stock 10 leaves 8, recorded
    // as a VENTA movement.
    products.value = changeStock(context, products.value, lines.map { (product, quantity) -> product.id to -quantity }, "VENTA", "Pedido #$orderNumber")

    // A kitchen failure is reported but does not undo anything already done for the sale.
    runCatching { KitchenDispatch.enqueue(context, businessName, orderNumber, professionalLines) }
        .onFailure { toast(context, it.message ?: "No se pudo enviar a cocina") }
    if (ProfessionalAccess.enabled(context, TornerenModule.CUSTOMER_DISPLAY)) {
        // Publishes the paid message here, right after the sale. The cart effect then stays silent
        // until the next item is added.
        CustomerDisplayServer.publish(businessName, professionalLines, "Pedido #${orderNumber.toString().padStart(3, '0')} pagado. ¡Gracias!")
    }
    // Both syncs run last, after the sale, inventory and stock have been written locally.
    saveSaleSalesFlush(context)
    saveSaleInventoryFlush(context)
}

/**
 * Cancels a sale of the history: the sale turns CANCELLED with its reason, its inventory and
 * tracked stock come back, and both are synced.
 */
private suspend fun cancelSale(
    context: Context,
    saleDao: SaleDao,
    products: MutableState<List<PosProduct>>,
    sale: Sale,
    reason: String,
    items: List<SaleItem>,
    user: TornerenSessionUser
): Pair<Boolean, String> {
    // One timestamp serves both the cancellation record and the inventory key, so the two match.
    val cancelledAt = System.currentTimeMillis()
    // Any row count other than 1 ends the call before inventory or stock are touched, returning
    // the "already cancelled" message.
    if (saleDao.cancelSale(sale.id, cancelledAt, reason, user.name) != 1) {
        return false to "La venta ya estaba anulada"
    }
    val device = TornerenLicenseManager.deviceUuid(context)
    // The reversal key follows the sale's key pattern but with "cancel", so it differs from the
    // sale's movement.
    InventoryRecipeStorage.reverseSaleLocally(context, sale.id, "$device-cancel-${sale.id}-$cancelledAt", sale.orderNumber, user.name)
    // Restores positive quantities from the stored items. Products that no longer track stock, or
    // that are gone from the list, are left unchanged.
    products.value = changeStock(context, products.value, items.map { it.productId to it.quantity }, "ANULACIÓN", "Pedido #${sale.orderNumber}")
    saveSaleSalesFlush(context)
    saveSaleInventoryFlush(context)
    // Syncs only after both local reversals are done, then reports success to the history screen.
    return true to "Venta anulada"
}

/**
 * Applies stock changes to the products that track stock, saves the catalog and records each as a
 * StockMovement.
 */
internal fun changeStock(context: Context, products: List<PosProduct>, changes: List<Pair<Int, Int>>, type: String, note: String): List<PosProduct> {
    // Sums every change for a product, so repeated ids combine. For example, [(5, -2), (5, -1)] on
    // stock 10 gives -3, one movement, and stock 7.
    val next = products.map { product ->
        val change = changes.filter { it.first == product.id }.sumOf { it.second }
        // Products that do not track stock, or whose net change is zero, are returned unchanged
        // and get no movement.
        if (!product.trackStock || change == 0) product else {
            // Records the stock before and after, so each movement can be read on its own.
            InventoryStorage.addMovement(context, StockMovement(productId = product.id, productName = product.name, type = type, quantity = change, previousStock = product.stock, newStock = product.stock + change, note = note))
            product.copy(stock = product.stock + change)
        }
    }
    // Saves the whole list, even when no product changed.
    CatalogStorage.saveProducts(context, next)
    // Returns the new list, which callers put back into the products state so the till shows the
    // new stock.
    return next
}
