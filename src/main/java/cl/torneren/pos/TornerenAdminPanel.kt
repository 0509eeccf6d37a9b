/*
 * Builds the administrator's Compose screens for the point of sale. A main page uses one
 * remembered section value to switch to the catalog, Cloud staff, inventory, reports, printer and
 * remote-support pages, and each page is drawn inside the shared AdminPage layout. The product and
 * category lists, the session PIN and the logged user come in as MutableState from the caller.
 * Edits made here replace those values and are also written through the storage objects, so other
 * screens reading the same state see them. Each dialog is shown while a nullable draft or a
 * boolean flag is set, and clearing it closes the dialog.
 */
package cl.torneren.pos

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.model.CashSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val S = ComposableSingletons.MainActivityKt

/**
 * Lists the sub-pages the panel can open; a null section value stands for the main page itself.
 */
private enum class AdminSection { CATALOG, CLOUD, INVENTORY, REPORTS, PRINTERS, SUPPORT }

/**
 * The administrator's panel: theme, order numbers, plan, and the catalog, Cloud staff, inventory,
 * reports, printers and remote support screens.
 */
@Composable
internal fun TornerenAdminPanel(
    user: TornerenSessionUser,
    businessName: String,
    sessionPin: MutableState<String>,
    loggedUser: MutableState<TornerenSessionUser?>,
    products: MutableState<List<PosProduct>>,
    categories: MutableState<List<String>>,
    currentTheme: TornerenThemeMode,
    onThemeChange: (TornerenThemeMode) -> Unit,
    onTill: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // Held with remember only, so the panel starts again on its main page whenever this composable
    // leaves and re-enters composition.
    var section by remember { mutableStateOf<AdminSection?>(null) }
    // Every sub-page gets this as its way back: clearing the section recomposes the main page in
    // its place.
    val back = { section = null }
    when (section) {
        AdminSection.CATALOG -> CatalogSection(businessName, products, categories, back)
        AdminSection.CLOUD -> CloudSection(sessionPin, loggedUser, products, categories, back)
        AdminSection.INVENTORY -> InventorySection(products, back)
        AdminSection.REPORTS -> ReportsSection(businessName, back)
        AdminSection.PRINTERS -> PrintersSection(businessName, back)
        // Remote support has no section function of its own, so its panel is wrapped directly in
        // an AdminPage with the same back action.
        AdminSection.SUPPORT -> AdminPage("SOPORTE REMOTO", back) { TornerenRemoteSupportPanel(context, user.name, businessName) }
        // The main page passes null as its back action, so AdminPage draws no return button for
        // it.
        null -> AdminPage("PANEL DE ADMINISTRACIÓN", null) {
            Text("${user.name} · $businessName", color = LocalTornerenPalette.current.textMuted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onTill) { Text("IR A CAJA") }
                OutlinedButton(onClick = onLogout, content = S.adminLogoutButton)
            }
            Heading("TEMA")
            TornerenThemeSelector(currentTheme, onThemeChange)
            Heading("NUMERACIÓN DE PEDIDOS")
            // Read from storage each time the main page enters composition, such as after
            // returning from a sub-page, so it shows the saved mode rather than a stale copy.
            var resetMode by remember { mutableStateOf(TornerenOrderNumberSettingsStorage.load(context)) }
            // One selectable row per reset mode; only the row equal to the loaded mode is marked.
            TornerenOrderResetMode.entries.forEach { mode ->
                ChoiceRow(mode == resetMode, {
                    // The choice is written to storage before the local state changes, so the
                    // radio display never shows a mode that was not saved.
                    TornerenOrderNumberSettingsStorage.save(context, mode)
                    resetMode = mode
                }) {
                    Column {
                        Text(mode.label, color = LocalTornerenPalette.current.textPrimary, fontWeight = FontWeight.Bold)
                        Text(mode.description, color = LocalTornerenPalette.current.textMuted, fontSize = 12.sp)
                    }
                }
            }
            Heading("ADMINISTRACIÓN")
            // Label and target pairs for the plain navigation buttons; each button only sets the
            // section, and the when above draws the page.
            listOf(
                "CATÁLOGO" to AdminSection.CATALOG, "CLOUD · USUARIOS" to AdminSection.CLOUD,
                "INVENTARIO" to AdminSection.INVENTORY, "REPORTES Y TURNOS" to AdminSection.REPORTS,
                "IMPRESORAS" to AdminSection.PRINTERS
            ).forEach { (label, target) ->
                OutlinedButton(onClick = { section = target }, modifier = Modifier.fillMaxWidth()) { Text(label, color = LocalTornerenPalette.current.textPrimary) }
            }
            OutlinedButton(onClick = { section = AdminSection.SUPPORT }, modifier = Modifier.fillMaxWidth(), content = S.requestRemoteSupportButton)
            Heading("PLAN")
            // Computed once per entry into the main page. The cached license plan is trimmed and
            // upper-cased, then matched against the enum entry names. For example, a cached "
            // basic " becomes "BASIC" and, if an entry has that name, it is picked and also saved
            // as the current plan. With no cached info, no plan, or no matching name, the plan
            // already saved in ModuleStorage is shown instead.
            val plan = remember {
                // The safe-call chain yields null when there is no cached info or it has no plan,
                // which falls through to the stored plan below.
                val licensed = TornerenLicenseManager.loadCachedInfo(context)?.plan?.trim()?.uppercase()
                TornerenPlan.entries.firstOrNull { it.name == licensed }?.also { ModuleStorage.saveCurrentPlan(context, it) }
                    ?: ModuleStorage.getCurrentPlan(context)
            }
            Text("Plan ${plan.displayName}", color = LocalTornerenPalette.current.primary, fontWeight = FontWeight.Bold)
            // Lists only the modules the chosen plan enables, one bullet line each with its title
            // and description.
            plan.enabledModules.forEach { module ->
                Text("• ${module.title}: ${module.description}", color = LocalTornerenPalette.current.textPrimary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Section heading in the palette's primary color, with top padding to separate it from the group
 * above.
 */
@Composable
private fun Heading(text: String) = Text(text, color = LocalTornerenPalette.current.primary, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))

/** One page of the panel in the chosen palette, with "← VOLVER AL PANEL" when it has a way back. */
@Composable
private fun AdminPage(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // The background is applied before verticalScroll and padding, so the color fills the whole
    // page while the scrolling content sits 18 dp inside it.
    Column(
        Modifier.fillMaxSize().background(LocalTornerenPalette.current.background).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A back button is drawn only when the page was given a back action.
        onBack?.let { TextButton(onClick = it, content = S.backToPanelTextButton) }
        Text(title, color = LocalTornerenPalette.current.primary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        // The content runs in the column's scope, so callers can use column modifiers such as
        // weight inside it.
        content()
    }
}

/** Detects printers and hands the list and its note back on the main thread, where the screens read them. */
internal fun detectPrintersInto(
    context: Context,
    detected: MutableState<List<TornerenDetectedPrinter>>,
    message: MutableState<String>,
    detecting: MutableState<Boolean>
) {
    // Set before the detector is called so the detect button disables at once; the state is handed
    // on to applyDetectedPrinters along with the results.
    detecting.value = true
    // The callback is posted to the main looper, so the writes in applyDetectedPrinters run on the
    // main thread whatever thread the detector answers on.
    TornerenPrinterManager.detectPrinters(context) { result, note ->
        android.os.Handler(android.os.Looper.getMainLooper()).post { applyDetectedPrinters(result, note, detected, message, detecting) }
    }
}

/** A radio choice whose whole row, label included, selects it. */
@Composable
internal fun ChoiceRow(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) = Row(
    Modifier.selectable(selected = selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically
) {
    // With onClick null the radio button takes no taps of its own; the row's selectable modifier
    // handles the click, so the whole row is one touch target.
    RadioButton(selected = selected, onClick = null)
    label()
}

/**
 * Full-width card in the palette's card and text colors, with its content in a padded column.
 */
@Composable
private fun PanelCard(content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(containerColor = LocalTornerenPalette.current.card, contentColor = LocalTornerenPalette.current.textPrimary)
) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content) }

@Composable
private fun PanelDialog(
    title: @Composable () -> Unit,
    onDismiss: () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) = OnTillGround {
    // Drawn inside OnTillGround, the dialog takes its colors from tillGround, tornerenGold and
    // tornerenWhite rather than from LocalTornerenPalette. Its text slot scrolls, so long forms
    // and logs fit.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = tillGround,
        titleContentColor = tornerenGold,
        textContentColor = tornerenWhite,
        title = title,
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
        confirmButton = confirm,
        dismissButton = dismiss
    )
}

/** A product being created (id null) or edited in the catalog's dialog. */
private data class ProductDraft(val id: Int?, val name: String, val price: String, val barcode: String, val category: String)

/**
 * Lists products under each known category and drives three dialogs: new category, product create
 * or edit, and confirming an imported catalog. A product whose category is not in the category
 * list is not listed on this page. Every accepted change replaces the state list and then saves it
 * through CatalogStorage.
 */
@Composable
private fun CatalogSection(
    businessName: String,
    products: MutableState<List<PosProduct>>,
    categories: MutableState<List<String>>,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Null hides the category dialog; an empty string opens it with a blank field, and the typed
     * text is kept here.
     */
    var newCategory by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf<ProductDraft?>(null) }
    /**
     * A parsed import waiting for confirmation; nothing is stored until the user accepts it.
     */
    var imported by remember { mutableStateOf<ExcelCatalogImporter.ImportResult?>(null) }
    /**
     * A blank value means no error line is shown.
     */
    var importError by remember { mutableStateOf("") }

    /**
     * Builds the picker callback for one importer. A null Uri, meaning the picker was cancelled,
     * does nothing. Otherwise the read runs on Dispatchers.IO, and its result or error is written
     * back on Main. A success clears any earlier error and opens the confirm dialog; a failure
     * shows the exception message, or a fixed text when there is none. The trailing Unit makes the
     * lambda return Unit as the launcher callback expects.
     */
    fun import(read: (Uri) -> ExcelCatalogImporter.ImportResult) = { uri: Uri? ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            runCatching { kotlinx.coroutines.withContext(Dispatchers.IO) { read(uri) } }
                .onSuccess { imported = it; importError = "" }
                .onFailure { importError = it.message ?: "No se pudo importar el archivo" }
        }
        Unit
    }
    /**
     * Both launchers are registered on every composition. The Excel importer gets only the
     * context, while the CSV importer also gets the business name.
     */
    val excelPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), import { ExcelCatalogImporter.importFromUri(context, it) })
    val csvPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), import { CsvCatalogImporter.importFromUri(context, it, businessName) })

    AdminPage("CATÁLOGO", onBack) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { newCategory = "" }, content = S.addCategoryButton)
            // A new product starts in the first category, or with an empty category when none
            // exist.
            OutlinedButton(onClick = { draft = ProductDraft(null, "", "", "", categories.value.firstOrNull().orEmpty()) }, content = S.addProductButton)
        }
        // Restricts the picker to the .xlsx spreadsheet MIME type.
        OutlinedButton(onClick = { excelPicker.launch(arrayOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) }, modifier = Modifier.fillMaxWidth(), content = S.importExcelButton)
        // Three MIME types are offered, so the picker also lists files labeled as comma-separated
        // or plain text.
        OutlinedButton(onClick = { csvPicker.launch(arrayOf("text/csv", "text/comma-separated-values", "text/plain")) }, modifier = Modifier.fillMaxWidth(), content = S.importCsvButton)
        if (importError.isNotBlank()) Text(importError, color = LocalTornerenPalette.current.primary)
        categories.value.forEach { category ->
            Text(category, color = LocalTornerenPalette.current.primary, fontWeight = FontWeight.Bold)
            products.value.filter { it.category == category }.forEach { product ->
                PanelCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(product.name, fontWeight = FontWeight.Bold)
                            // Shows the price as CLP, and appends the barcode only when it is not
                            // blank.
                            Text("${cashCLP(product.price)}${if (product.barcode.isNotBlank()) " · ${product.barcode}" else ""}", color = LocalTornerenPalette.current.textMuted, fontSize = 12.sp)
                        }
                        // The edit draft carries the product id, so saving replaces this product;
                        // the price is turned into text for the field.
                        OutlinedButton(onClick = { draft = ProductDraft(product.id, product.name, product.price.toString(), product.barcode, product.category) }, content = S.editProductButton)
                    }
                }
            }
        }
        OutlinedButton(onClick = onBack, content = S.catalogBackButton)
    }

    newCategory?.let { name ->
        PanelDialog(
            title = S.newCategoryTitle,
            onDismiss = { newCategory = null },
            confirm = {
                Button(onClick = {
                    val category = name.trim().uppercase()
                    when {
                        // Validation uses the name trimmed and upper-cased, so " bebidas " is
                        // stored as "BEBIDAS", and duplicates are caught after that normalization.
                        category.isBlank() -> toast(context, "Escribe el nombre de la categoría")
                        category in categories.value -> toast(context, "La categoría ya existe")
                        else -> {
                            // A new list is assigned instead of changing the old one, so Compose
                            // sees the change; storage then gets the updated list.
                            categories.value = categories.value + category
                            CatalogStorage.saveCategories(context, categories.value)
                            newCategory = null
                        }
                    }
                }, content = S.createCategoryButton)
            },
            dismiss = { TextButton(onClick = { newCategory = null }, content = S.cancelCategoryTextButton) }
        ) {
            // Typing writes straight into newCategory, which stays non-null and keeps the dialog
            // open.
            OutlinedTextField(name, { newCategory = it }, label = S.categoryNameLabel, singleLine = true)
        }
    }

    /**
     * A draft with a null id is a new product; this flag picks the titles, labels and buttons for
     * create or edit.
     */
    draft?.let { current ->
        val creating = current.id == null
        PanelDialog(
            title = if (creating) S.newProductTitle else S.editProductTitle,
            onDismiss = { draft = null },
            confirm = {
                Button(onClick = {
                    val price = current.price.trim().toIntOrNull()
                    when {
                        current.name.isBlank() -> toast(context, "Escribe el nombre del producto")
                        // The price must parse as a whole number of zero or more after trimming:
                        // "12a" gives null and "-5" gives a negative value, so both are refused,
                        // while "0" is accepted.
                        price == null || price < 0 -> toast(context, "El precio debe ser un número")
                        else -> {
                            // An edit copies the stored product with the trimmed fields. When no
                            // product has the draft's id, a new one gets the highest id plus one:
                            // ids 3 and 7 give 8, and an empty list gives 1.
                            val saved = products.value.firstOrNull { it.id == current.id }
                                ?.copy(name = current.name.trim(), price = price, barcode = current.barcode.trim(), category = current.category)
                                ?: PosProduct((products.value.maxOfOrNull { it.id } ?: 0) + 1, current.name.trim(), price, current.category, barcode = current.barcode.trim())
                            // Creating appends to the list, while editing replaces the product
                            // with the same id in place, keeping the list order.
                            products.value = if (creating) products.value + saved else products.value.map { if (it.id == saved.id) saved else it }
                            // Written after the state update so storage holds the same list the
                            // screen shows.
                            CatalogStorage.saveProducts(context, products.value)
                            draft = null
                        }
                    }
                }, content = if (creating) S.createProductButton else S.saveProductButton)
            },
            dismiss = { TextButton(onClick = { draft = null }, content = if (creating) S.cancelNewProductTextButton else S.cancelEditProductTextButton) }
        ) {
            // Each field copies the draft it was composed with, and setting draft recomposes the
            // dialog with the new values.
            OutlinedTextField(current.name, { draft = current.copy(name = it) }, label = if (creating) S.newProductNameLabel else S.editProductNameLabel, singleLine = true)
            OutlinedTextField(current.price, { draft = current.copy(price = it) }, label = if (creating) S.newProductPriceLabel else S.editProductPriceLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(current.barcode, { draft = current.copy(barcode = it) }, label = if (creating) S.newProductBarcodeLabel else S.editProductBarcodeLabel, singleLine = true)
            // Scanning needs an Activity, so nothing happens when the context is not one. The
            // result is copied onto the latest draft through draft?.copy, so a scan that finishes
            // after the dialog closed is dropped.
            OutlinedButton(onClick = {
                (context as? Activity)?.let { activity ->
                    BarcodeScannerManager.scan(activity, { code -> draft = draft?.copy(barcode = code) }) { toast(context, it) }
                }
            }, content = if (creating) S.newProductScanButton else S.editProductScanButton)
            // Category choices come from the current list; a draft whose category is not listed
            // shows no row selected.
            categories.value.forEach { category ->
                ChoiceRow(category == current.category, { draft = current.copy(category = category) }) { Text(category) }
            }
        }
    }

    /**
     * Accepting replaces both lists in state and in storage with the imported ones; cancelling
     * drops the parsed result.
     */
    imported?.let { result ->
        PanelDialog(
            title = S.importCatalogTitle,
            onDismiss = { imported = null },
            confirm = {
                Button(onClick = {
                    products.value = result.products
                    categories.value = result.categories
                    CatalogStorage.saveProducts(context, result.products)
                    CatalogStorage.saveCategories(context, result.categories)
                    imported = null
                    toast(context, "Catálogo reemplazado")
                }, content = S.replaceCatalogButton)
            },
            dismiss = { TextButton(onClick = { imported = null }, content = S.cancelImportTextButton) }
        ) {
            // Shows the product and category counts of the parsed import before the user confirms.
            Text("${result.products.size} productos y ${result.categories.size} categorías listos para importar.")
            Text("El catálogo actual será reemplazado.", color = tornerenMuted)
        }
    }
}

/** A Cloud staff profile being created (cloudId null) or edited. */
private data class StaffDraft(val cloudId: String?, val name: String, val role: String, val pin: String, val active: Boolean)

/**
 * Manages Cloud staff profiles. The list comes from local storage, and a sync pulls the catalog
 * and staff together and then reloads products, categories and staff from storage. Saving and
 * deleting are passed to saveStaffProfileAndRefresh and deleteStaffProfileAndRefresh, which
 * receive the states they may update. Their result text is shown as the page message.
 */
@Composable
private fun CloudSection(
    sessionPin: MutableState<String>,
    loggedUser: MutableState<TornerenSessionUser?>,
    products: MutableState<List<PosProduct>>,
    categories: MutableState<List<String>>,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Loaded once from local storage, and replaced after a sync or through the save and delete
     * helpers.
     */
    val cloudStaff = remember { mutableStateOf(TornerenCloudStaffStorage.load(context)) }
    var message by remember { mutableStateOf("") }
    var syncing by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf<StaffDraft?>(null) }
    var deleting by remember { mutableStateOf<TornerenCloudStaffProfile?>(null) }
    /**
     * The success flag is ignored; only the text is shown, as the message line.
     */
    val onResult: (Boolean, String) -> Unit = { _, text -> message = text }

    AdminPage("CLOUD · USUARIOS", onBack) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While syncing is true the button is disabled, so a second sync cannot start on top
            // of the first.
            OutlinedButton(enabled = !syncing, onClick = {
                syncing = true
                scope.launch(Dispatchers.Main) {
                    // syncAll returns a pair of results for the catalog and the staff. The lists
                    // are then reloaded from storage with their current values passed along, and
                    // the two messages are shown on separate lines.
                    val (catalog, staff) = TornerenCloudSyncManager.syncAll(context)
                    products.value = CatalogStorage.loadProducts(context, products.value)
                    categories.value = CatalogStorage.loadCategories(context, categories.value)
                    cloudStaff.value = TornerenCloudStaffStorage.load(context)
                    message = "${catalog.message}\n${staff.message}"
                    syncing = false
                }
            }, content = S.syncStaffButton)
            // A new profile starts as an active CASHIER with an empty name and PIN.
            OutlinedButton(onClick = { draft = StaffDraft(null, "", "CASHIER", "", true) }, content = S.createProfileButton)
        }
        if (message.isNotBlank()) Text(message, color = LocalTornerenPalette.current.primary)
        // Shows a placeholder card when there are no profiles.
        if (cloudStaff.value.isEmpty()) {
            PanelCard(S.noCloudProfilesCard)
        }
        cloudStaff.value.forEach { profile ->
            PanelCard {
                // Inactive profiles get an "inactivo" suffix after their role.
                Text("${profile.name} · ${profile.role}${if (profile.active) "" else " · inactivo"}", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Editing never fills in the stored PIN, so the draft's PIN starts empty.
                    OutlinedButton(onClick = { draft = StaffDraft(profile.cloudId, profile.name, profile.role, "", profile.active) }, content = S.editProfileButton)
                    OutlinedButton(onClick = { deleting = profile }, content = S.deleteProfileButton)
                }
            }
        }
        OutlinedButton(onClick = onBack, content = S.cloudBackButton)
    }

    /**
     * The title depends on whether the profile already has a Cloud id.
     */
    draft?.let { current ->
        PanelDialog(
            title = { Text(if (current.cloudId == null) "NUEVO PERFIL" else "EDITAR PERFIL") },
            onDismiss = { draft = null },
            confirm = {
                Button(onClick = {
                    draft = null
                    scope.launch(Dispatchers.Main) {
                        // The dialog is closed first, and the captured draft values are sent to
                        // the helper along with sessionPin, cloudStaff and loggedUser.
                        saveStaffProfileAndRefresh(context, current.cloudId, current.name, current.role, current.pin, current.active,
                            onResult, sessionPin, cloudStaff, loggedUser)
                    }
                }, content = S.saveButton)
            },
            dismiss = { TextButton(onClick = { draft = null }, content = S.cancelTextButton) }
        ) {
            OutlinedTextField(current.name, { draft = current.copy(name = it) }, label = S.profileNameLabel, singleLine = true)
            // The role choices are these three fixed strings.
            listOf("ADMIN", "SUPERVISOR", "CASHIER").forEach { role ->
                ChoiceRow(current.role == role, { draft = current.copy(role = role) }) { Text(role) }
            }
            // Only digits are kept as the user types, so "12a4" becomes "124".
            OutlinedTextField(current.pin, { draft = current.copy(pin = it.filter(Char::isDigit)) }, label = { Text("PIN") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = current.active, onCheckedChange = { draft = current.copy(active = it) })
                Text("Activo")
            }
        }
    }

    /**
     * Confirming closes the dialog and then runs the delete helper for this profile's Cloud id in
     * the composition's scope.
     */
    deleting?.let { profile ->
        PanelDialog(
            title = S.deleteProfileTitle,
            onDismiss = { deleting = null },
            confirm = {
                Button(onClick = {
                    deleting = null
                    scope.launch(Dispatchers.Main) { deleteStaffProfileAndRefresh(context, profile.cloudId, onResult, sessionPin, cloudStaff) }
                }, content = S.confirmDeleteProfileButton)
            },
            dismiss = { TextButton(onClick = { deleting = null }, content = S.cancelDeleteProfileTextButton) }
        ) { Text("${profile.name} dejará de poder ingresar con su PIN.") }
    }
}

/**
 * Shows each product's stock with two actions. An entry adds a quantity; an adjustment sets the
 * counted stock. Both go through changeStock, which receives the product list, the change per
 * product id, a type and a note, and returns the new list. The page also lists supplies from
 * InventoryRecipeStorage and offers a dialog with the stored stock movements.
 */
@Composable
private fun InventorySection(products: MutableState<List<PosProduct>>, onBack: () -> Unit) {
    val context = LocalContext.current
    // The product and whether it is an entry (true) or an adjustment to a counted stock (false).
    var editing by remember { mutableStateOf<Pair<PosProduct, Boolean>?>(null) }
    // Reset by each button that opens the dialog, so an earlier entry never carries over.
    var quantity by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var showMovements by remember { mutableStateOf(false) }

    AdminPage("INVENTARIO", onBack) {
        OutlinedButton(onClick = { showMovements = true }, content = S.stockMovementsButton)
        products.value.forEach { product ->
            PanelCard {
                Text(product.name, fontWeight = FontWeight.Bold)
                // Products without stock tracking show a fixed text instead of their stock and
                // minimum.
                Text(if (product.trackStock) "Stock ${product.stock} · mínimo ${product.minStock}" else "Sin control de stock", color = LocalTornerenPalette.current.textMuted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An entry starts with an empty quantity, while an adjustment starts with the
                    // current stock, ready to be corrected.
                    OutlinedButton(onClick = { editing = product to true; quantity = ""; note = "" }, content = S.stockEntryButton)
                    OutlinedButton(onClick = { editing = product to false; quantity = product.stock.toString(); note = "" }, content = S.stockAdjustButton)
                }
            }
        }
        // Read from storage on every composition of the page, not remembered.
        val supplies = InventoryRecipeStorage.loadSupplies(context)
        if (supplies.isNotEmpty()) {
            Heading("INSUMOS CLOUD")
            // A supply at or below its minimum is drawn in the primary color.
            supplies.forEach { supply ->
                Text("${supply.name}: ${supply.stock} ${supply.unit} (mínimo ${supply.minStock})",
                    color = if (supply.stock <= supply.minStock) LocalTornerenPalette.current.primary else LocalTornerenPalette.current.textPrimary)
            }
        }
    }

    // Destructures the pair into the product and the entry flag.
    editing?.let { (product, entry) ->
        PanelDialog(
            title = { Text(if (entry) "ENTRADA DE STOCK · ${product.name}" else "AJUSTE DE STOCK · ${product.name}") },
            onDismiss = { editing = null },
            confirm = {
                Button(onClick = {
                    val value = quantity.toIntOrNull()
                    when {
                        // An entry must be above zero, while an adjustment may be zero, to record
                        // an empty stock.
                        value == null || value < 0 || (entry && value == 0) -> toast(context, "Ingresa una cantidad válida")
                        else -> {
                            // Starts from the stored product, not the one captured when the dialog
                            // opened, and switches tracking on, so the first movement on an
                            // untracked product starts tracking it.
                            val stored = products.value.first { it.id == product.id }.copy(trackStock = true)
                            // An entry passes its quantity as the change. An adjustment passes the
                            // difference from the stored stock: a count of 12 against a stock of
                            // 15 gives -3.
                            val change = if (entry) value else value - stored.stock
                            // The list given to changeStock already holds the tracking product;
                            // its result becomes the new product list.
                            products.value = changeStock(context, products.value.map { if (it.id == product.id) stored else it },
                                listOf(product.id to change), if (entry) "ENTRADA" else "AJUSTE", note.trim())
                            editing = null
                        }
                    }
                }, content = S.saveButton)
            },
            dismiss = { TextButton(onClick = { editing = null }, content = S.cancelTextButton) }
        ) {
            // Only digits are kept, so a minus sign cannot be typed.
            OutlinedTextField(quantity, { quantity = it.filter(Char::isDigit) }, label = { Text(if (entry) "Cantidad que entra" else "Stock contado") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // The note is cut to 200 characters as it is typed.
            OutlinedTextField(note, { note = it.take(200) }, label = S.stockNoteLabel)
        }
    }

    if (showMovements) {
        PanelDialog(
            title = S.stockMovementsTitle,
            onDismiss = { showMovements = false },
            confirm = { TextButton(onClick = { showMovements = false }, content = S.closeMovementsTextButton) }
        ) {
            // Read from storage each time the dialog is composed.
            val movements = InventoryStorage.loadMovements(context)
            if (movements.isEmpty()) Text("Aún no hay movimientos.")
            movements.forEach { movement ->
                Text("${formatSaleDate(movement.dateTime)} · ${movement.type} ${movement.productName}: ${movement.previousStock} → ${movement.newStock}${if (movement.note.isNotBlank()) " (${movement.note})" else ""}")
            }
        }
    }
}

/**
 * Shows today's sales per payment method and the day's total for this business, plus the cash
 * shift history. Each list is loaded only when its button is pressed.
 */
@Composable
private fun ReportsSection(businessName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The database handle is looked up once and reused across recompositions.
    val database = remember { TornerenDatabase.getDatabase(context) }
    var report by remember { mutableStateOf<List<Pair<String, Int>>?>(null) }
    var shifts by remember { mutableStateOf<List<CashSession>?>(null) }

    AdminPage("REPORTES Y TURNOS", onBack) {
        OutlinedButton(onClick = {
            scope.launch(Dispatchers.Main) {
                // The business-day start and end for the current time bound both queries.
                val (start, end) = businessDayBounds(System.currentTimeMillis())
                val saleDao = database.saleDao()
                // One row per payment method, with the day's total appended as the last row.
                report = paymentMethods.map { it to saleDao.getSalesTotalByPaymentMethodBetween(businessName, it, start, end) } +
                    ("TOTAL DEL DÍA" to saleDao.getSalesTotalBetween(businessName, start, end))
            }
        }, content = S.refreshReportButton)
        report?.let { rows ->
            PanelCard { rows.forEach { (label, amount) -> Text("$label: ${cashCLP(amount)}", fontWeight = if (label.startsWith("TOTAL")) FontWeight.Bold else null) } }
        }
        // Loads every cash session when pressed; the list stays null, and nothing is drawn, until
        // then.
        OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { shifts = database.cashSessionDao().getAllSessions() } }, content = S.refreshShiftHistoryButton)
        shifts?.let { list ->
            if (list.isEmpty()) Column(content = S.noShiftsMessage)
            list.forEach { shift ->
                PanelCard {
                    Text("Turno ${shift.id} · ${shift.cashierName}", fontWeight = FontWeight.Bold)
                    // Shows the closing time, or "ABIERTO" when the shift has none.
                    Text("Apertura ${formatSaleDate(shift.openedAt)}${shift.closedAt?.let { " · Cierre ${formatSaleDate(it)}" } ?: " · ABIERTO"}", fontSize = 12.sp)
                    // The sales line appears only when the shift has a sales total; a missing
                    // difference is shown as 0.
                    shift.shiftTotalSales?.let { Text("Ventas ${cashCLP(it)} · Diferencia ${cashCLP(shift.difference ?: 0)}", fontSize = 12.sp) }
                    // A voucher can be reprinted only for a shift that is closed and has a closing
                    // time; it is printed as a copy.
                    if (!shift.isOpen && shift.closedAt != null) {
                        OutlinedButton(onClick = {
                            TornerenPrinterManager.printCashClosure(context, shift, copy = true) { _, msg ->
                                toast(context, msg)
                            }
                        }, content = S.reprintClosureVoucherButton)
                    }
                }
            }
        }
    }
}

/**
 * Sets up one printer for each printer role: connection type, paper width, a detected printer and
 * the network address. Each role keeps its own remembered settings and port text. Detection
 * results are shared by all the role cards, and saving stores one role at a time.
 */
@Composable
private fun PrintersSection(businessName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val detected = remember { mutableStateOf<List<TornerenDetectedPrinter>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    val detecting = remember { mutableStateOf(false) }
    var showLog by remember { mutableStateOf(false) }
    var log by remember { mutableStateOf("") }

    // Writes the message on the main thread; used for printer test callbacks.
    fun post(text: String) = android.os.Handler(android.os.Looper.getMainLooper()).post { message.value = text }

    AdminPage("IMPRESORAS", onBack) {
        // Disabled while a detection is running, with its label changed to show the search.
        OutlinedButton(enabled = !detecting.value, onClick = { detectPrintersInto(context, detected, message, detecting) }) { Text(if (detecting.value) "BUSCANDO…" else "DETECTAR IMPRESORAS", color = LocalTornerenPalette.current.textPrimary) }
        if (message.value.isNotBlank()) Text(message.value, color = LocalTornerenPalette.current.primary)
        // Settings are remembered per role, keyed by the role, and loaded from storage when first
        // composed.
        TornerenPrinterRole.entries.forEach { role ->
            var settings by remember(role) { mutableStateOf(TornerenPrinterSettingsStorage.loadForRole(context, role)) }
            // The port is kept as text so partial input can be typed; it is turned into a number
            // only when a detected printer is picked or the settings are saved.
            var port by remember(role) { mutableStateOf(settings.networkPort.toString()) }
            PanelCard {
                Text(role.label, fontWeight = FontWeight.Bold, color = LocalTornerenPalette.current.primary)
                Text("Conexión", fontSize = 12.sp)
                Row { TornerenPrinterConnection.entries.forEach { c ->
                    ChoiceRow(settings.connection == c, { settings = settings.copy(connection = c) }) { Text(c.label, fontSize = 11.sp) }
                } }
                Text("Papel", fontSize = 12.sp)
                Row { TornerenPaperWidth.entries.forEach { w ->
                    ChoiceRow(settings.paperWidth == w, { settings = settings.copy(paperWidth = w) }) { Text(w.label, fontSize = 11.sp) }
                } }
                detected.value.forEach { printer ->
                    ChoiceRow(settings.selectedPrinterId == printer.id, {
                        // Picking a detected printer also takes its connection type.
                        settings = settings.copy(selectedPrinterId = printer.id, selectedPrinterName = printer.name, connection = printer.connection)
                        // A network printer's id is "net:host:port": its address goes to the fields the printer is reached by.
                        if (printer.connection == TornerenPrinterConnection.NETWORK) printer.id.removePrefix("net:").let { address ->
                            port = address.substringAfterLast(':')
                            // For an id such as "net:HOST:9101", the text after the last colon
                            // becomes the port, "9101", and the text before it the host, "HOST"; a
                            // port that is not a number becomes 9100.
                            settings = settings.copy(networkHost = address.substringBeforeLast(':'), networkPort = port.toIntOrNull() ?: 9100)
                        }
                    }) { Text("${printer.name} · ${printer.detail}", fontSize = 12.sp) }
                }
                if (settings.selectedPrinterName.isNotBlank()) Text("Elegida: ${settings.selectedPrinterName}", fontSize = 12.sp)
                // Spaces are trimmed as the host is typed.
                OutlinedTextField(settings.networkHost, { settings = settings.copy(networkHost = it.trim()) }, label = S.printerIpLabel, placeholder = S.printerIpPlaceholder, singleLine = true)
                OutlinedTextField(port, { port = it.filter(Char::isDigit) }, label = S.printerPortLabel, placeholder = S.printerPortPlaceholder, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An empty or invalid port is saved as 9100. The settings are then reloaded,
                    // so the card shows what storage actually kept.
                    Button(onClick = {
                        val saved = settings.copy(networkPort = port.toIntOrNull() ?: 9100)
                        TornerenPrinterSettingsStorage.saveForRole(context, role, saved)
                        settings = TornerenPrinterSettingsStorage.loadForRole(context, role)
                        message.value = "Impresora de ${role.label} guardada"
                    }) { Text("GUARDAR ${role.label}") }
                    // The test result is shown through post, so the message is written on the main
                    // thread.
                    OutlinedButton(onClick = {
                        TornerenPrinterManager.printTest(context, businessName, role) { _, text -> post(text) }
                    }) { Text("PRUEBA ${role.label}", color = LocalTornerenPalette.current.textPrimary) }
                }
            }
        }
        // The log is read at the moment the dialog opens, not kept up to date afterwards.
        OutlinedButton(onClick = { log = TornerenPrinterManager.readLog(context); showLog = true }) { Text("VER REGISTRO", color = LocalTornerenPalette.current.textPrimary) }
    }

    if (showLog) {
        PanelDialog(
            title = S.printerLogTitle,
            onDismiss = { showLog = false },
            confirm = {
                Row {
                    // Copies the log text as it was read into the system clipboard.
                    TextButton(onClick = {
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Registro de impresora", log))
                    }, content = S.copyLogTextButton)
                    // After clearing, the log is read again, so the dialog shows what storage now
                    // holds.
                    TextButton(onClick = { TornerenPrinterManager.clearLog(context); log = TornerenPrinterManager.readLog(context) }, content = S.clearLogTextButton)
                    TextButton(onClick = { showLog = false }, content = S.closeLogTextButton)
                }
            }
        ) { Text(log.ifBlank { "El registro está vacío." }, fontSize = 12.sp) }
    }
}
