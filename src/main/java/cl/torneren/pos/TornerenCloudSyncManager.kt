/*
 * Pushes locally recorded sales, cash-register sessions and inventory consumption events to remote
 * HTTP endpoints, and pulls the product catalog, inventory snapshot and staff profiles back into
 * local storage. Every network step reads the device UUID and token through credentials, posts a
 * JSON body through postJson and checks the reply's ok flag. Each step reports a
 * TornerenCloudSyncResult carrying ok, changed and a message instead of throwing. The public
 * suspend entry points run their work on the IO dispatcher. syncAll and syncCatalog first flush
 * sales, then cash sessions, then inventory events, and refresh the catalog only once pending
 * consumption has been uploaded or none is left.
 */
package cl.torneren.pos

import android.content.Context
import cl.torneren.pos.data.TornerenDatabase
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no in-memory state; everything remembered between calls lives in the two preference files,
 * the database returned by TornerenDatabase and the storage objects it calls.
 */
object TornerenCloudSyncManager {
    private const val PROJECT_URL = "https://sync-project.example"
    /**
     * Preferences file holding the device UUID and token sent with every request; nothing in this
     * object writes to it.
     */
    private const val LICENSE_PREFS = "torneren_cloud_license"
    /**
     * Preferences file that stores only the last applied catalog version, under
     * KEY_CATALOG_VERSION.
     */
    private const val CATALOG_PREFS = "torneren_cloud_catalog"
    private const val KEY_DEVICE_UUID = "device_uuid"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_CATALOG_VERSION = "version"
    private const val CATALOG_URL = "$PROJECT_URL/functions/v1/catalog-sync"
    private const val SALES_SYNC_URL = "$PROJECT_URL/functions/v1/sales-sync"
    private const val CASH_SYNC_URL = "$PROJECT_URL/functions/v1/cash-session-sync"
    private const val INVENTORY_SALE_URL = "$PROJECT_URL/functions/v1/inventory-sale-consume"
    /**
     * Serves both the plain profile pull and the SAVE/DELETE mutations; only mutation bodies carry
     * an action field.
     */
    private const val STAFF_URL = "$PROJECT_URL/functions/v1/staff-sync"

    /**
     * The sales and cash-session results are discarded here; only their upload order matters.
     * Returns the catalog result first and the staff result second, and staff is pulled whatever
     * the catalog outcome.
     */
    suspend fun syncAll(context: Context): Pair<TornerenCloudSyncResult, TornerenCloudSyncResult> =
        withContext(Dispatchers.IO) {
            flushSalesInternal(context)
            flushCashSessionsInternal(context)
            val inventory = flushInventoryEventsInternal(context)
            // The catalog is not refreshed while inventory consumption is still pending, to keep local stock intact.
            val catalog = if (inventory.ok || InventoryRecipeStorage.pendingEvents(context).isEmpty()) {
                // Also reached when the inventory step failed but left nothing pending. For
                // example, with no credentials and no pending events this runs, and
                // syncCatalogInternal reports the missing credentials itself.
                syncCatalogInternal(context)
            } else {
                // Reuses inventory.changed, so a caller can still see that some events went up
                // before the failure.
                TornerenCloudSyncResult(false, inventory.changed, "${inventory.message}. Catálogo no actualizado para preservar el stock local pendiente.")
            }
            val staff = syncStaffInternal(context)
            catalog to staff
        }

    /**
     * Same ordering as syncAll but without the staff pull. The early return leaves the catalog and
     * its stored version untouched.
     */
    suspend fun syncCatalog(context: Context): TornerenCloudSyncResult =
        withContext(Dispatchers.IO) {
            flushSalesInternal(context)
            flushCashSessionsInternal(context)
            val inventory = flushInventoryEventsInternal(context)
            if (!inventory.ok && InventoryRecipeStorage.pendingEvents(context).isNotEmpty()) {
                return@withContext TornerenCloudSyncResult(
                    false,
                    inventory.changed,
                    "${inventory.message}. Catálogo no actualizado para preservar el stock local pendiente."
                )
            }
            syncCatalogInternal(context)
        }

    /**
     * Each single-step entry point only moves the matching internal routine onto the IO
     * dispatcher.
     */
    suspend fun flushSales(context: Context): TornerenCloudSyncResult = withContext(Dispatchers.IO) {
        flushSalesInternal(context)
    }

    suspend fun flushCashSessions(context: Context): TornerenCloudSyncResult = withContext(Dispatchers.IO) {
        flushCashSessionsInternal(context)
    }

    suspend fun flushInventoryEvents(context: Context): TornerenCloudSyncResult =
        withContext(Dispatchers.IO) {
            flushInventoryEventsInternal(context)
        }

    suspend fun syncStaff(context: Context): TornerenCloudSyncResult =
        withContext(Dispatchers.IO) {
            syncStaffInternal(context)
        }

    /**
     * Name, role and pin are trimmed in mutateStaff. staffId is sent only when it is non-blank.
     */
    suspend fun saveStaffProfile(
        context: Context,
        actorPin: String,
        staffId: String?,
        name: String,
        role: String,
        pin: String,
        active: Boolean
    ): TornerenCloudSyncResult = withContext(Dispatchers.IO) {
        mutateStaff(context, "SAVE", actorPin, staffId, name, role, pin, active)
    }

    /**
     * Sends only the action, credentials, actor PIN and staffId; the SAVE-only defaults of
     * mutateStaff are never added to the body.
     */
    suspend fun deleteStaffProfile(
        context: Context,
        actorPin: String,
        staffId: String
    ): TornerenCloudSyncResult = withContext(Dispatchers.IO) {
        mutateStaff(context, "DELETE", actorPin, staffId)
    }

    private fun mutateStaff(
        context: Context,
        action: String,
        actorPin: String,
        staffId: String? = null,
        name: String = "",
        role: String = "",
        pin: String = "",
        active: Boolean = true
    ): TornerenCloudSyncResult {
        // Without stored credentials no request is made.
        val credentials = credentials(context) ?: return TornerenCloudSyncResult(
            false,
            false,
            "Dispositivo sin credenciales Cloud"
        )
        return try {
            val payload = JSONObject()
                .put("action", action)
                .put("deviceUuid", credentials.first)
                .put("deviceToken", credentials.second)
                .put("actorPin", actorPin.trim())
            if (!staffId.isNullOrBlank()) payload.put("staffId", staffId)
            // Profile fields go only with SAVE, and the role is upper-cased, so ' cashier ' is
            // sent as 'CASHIER'.
            if (action == "SAVE") {
                payload.put("name", name.trim())
                    .put("role", role.trim().uppercase())
                    .put("pin", pin.trim())
                    .put("active", active)
            }
            val response = postJson(STAFF_URL, payload)
            // An empty or error body parses to an object without ok, which lands here with the
            // default message unless the server supplied its own.
            if (!response.optBoolean("ok", false)) {
                return TornerenCloudSyncResult(
                    false,
                    false,
                    response.optString("message", "No se pudo gestionar el perfil")
                )
            }
            // After a successful mutation the local staff copy is pulled again, so the reported
            // success depends on this second request too.
            val refresh = syncStaffInternal(context)
            // Reports ok=false even though the server already accepted the change; only the local
            // copy is stale.
            if (!refresh.ok) {
                return TornerenCloudSyncResult(
                    false,
                    false,
                    "Cambio guardado en Cloud, pero no se pudo actualizar la copia local"
                )
            }
            TornerenCloudSyncResult(
                true,
                true,
                if (action == "DELETE") "Perfil eliminado correctamente" else "Perfil guardado correctamente"
            )
        } catch (e: Exception) {
            // Network, parsing and any other exception collapse into one generic message, and the
            // exception text is dropped.
            TornerenCloudSyncResult(false, false, "No se pudo conectar con Luxcenit Cloud")
        }
    }

    /**
     * Sends the last applied catalog version and the local inventory version, and rebuilds local
     * products and categories only when the reply says changed=true.
     */
    private fun syncCatalogInternal(context: Context): TornerenCloudSyncResult {
        val credentials = credentials(context) ?: return TornerenCloudSyncResult(false, false, "Dispositivo sin credenciales Cloud")
        return try {
            // Defaults to 0 when no catalog has been applied yet.
            val knownVersion = context.getSharedPreferences(CATALOG_PREFS, Context.MODE_PRIVATE).getLong(KEY_CATALOG_VERSION, 0L)
            val payload = JSONObject()
                .put("deviceUuid", credentials.first)
                .put("deviceToken", credentials.second)
                .put("knownVersion", knownVersion)
                .put("knownInventoryVersion", InventoryRecipeStorage.version(context))

            val response = postJson(CATALOG_URL, payload)
            if (!response.optBoolean("ok", false)) {
                return TornerenCloudSyncResult(false, false, response.optString("message", "No se pudo sincronizar catálogo"))
            }
            // A reply without version falls back to the known one, so it cannot lower the stored
            // value.
            val version = response.optLong("version", knownVersion)
            if (!response.optBoolean("changed", false)) {
                // The stored version only moves forward here. For example, known 5 and reply 7
                // with changed=false stores 7, while reply 3 stores nothing.
                if (version > knownVersion) {
                    context.getSharedPreferences(CATALOG_PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_CATALOG_VERSION, version).apply()
                }
                // A version of zero or below is reported as no published catalog.
                return TornerenCloudSyncResult(true, false, if (version <= 0L) "Sin catálogo publicado en Cloud" else "Catálogo al día")
            }
            // A changed reply without a products array replaces the local catalog with an empty
            // list.
            val productsJson = response.optJSONArray("products") ?: JSONArray()
            val products = mutableListOf<PosProduct>()
            for (i in 0 until productsJson.length()) {
                val item = productsJson.getJSONObject(i)
                products += PosProduct(
                    id = i + 1,
                    name = item.optString("name").trim(),
                    price = item.optInt("price", 0),
                    category = item.optString("category", "SIN CATEGORIA").trim().uppercase(),
                    active = item.optBoolean("active", true),
                    sku = item.optString("sku", "").trim().uppercase(),
                    barcode = item.optString("barcode", "").trim(),
                    cost = item.optInt("cost", 0),
                    stock = item.optInt("stock", 0),
                    minStock = item.optInt("minStock", 0),
                    trackStock = item.optBoolean("trackStock", false),
                    unit = item.optString("unit", "UNIDAD").trim().uppercase(),
                    cloudId = item.optString("cloudId", "").trim()
                )
            }
            val categoriesJson = response.optJSONArray("categories") ?: JSONArray()
            val categories = mutableListOf<String>()
            for (i in 0 until categoriesJson.length()) {
                // Categories are trimmed and upper-cased, and blanks are dropped; duplicates are
                // kept once in first-seen order, so ['bebidas', ' Bebidas ', ''] yields
                // ['BEBIDAS'].
                val category = categoriesJson.optString(i).trim().uppercase()
                if (category.isNotBlank() && category !in categories) categories += category
            }
            // With no usable server categories, they are taken from the products' already
            // normalized categories, in product order and without repeats.
            if (categories.isEmpty()) {
                products.map { it.category }.forEach { category ->
                    if (category !in categories) categories += category
                }
            }

            // Falls back to the local inventory version when the reply omits one.
            val cloudInventoryVersion = response.optLong("inventoryVersion", InventoryRecipeStorage.version(context))
            // The inventory snapshot is replaced only when the reply carries supplies or rules. If
            // only one key is present, the other is saved as an empty list.
            if (response.has("supplies") || response.has("inventoryRules")) {
                val suppliesJson = response.optJSONArray("supplies") ?: JSONArray()
                val supplies = buildList {
                    for (i in 0 until suppliesJson.length()) {
                        val item = suppliesJson.getJSONObject(i)
                        add(
                            InventorySupplyItem(
                                id = item.optString("id"),
                                name = item.optString("name"),
                                category = item.optString("category"),
                                unit = item.optString("unit", "UNIDAD"),
                                stock = item.optDouble("stock", 0.0),
                                minStock = item.optDouble("minStock", 0.0),
                                active = item.optBoolean("active", true)
                            )
                        )
                    }
                }
                val rulesJson = response.optJSONArray("inventoryRules") ?: JSONArray()
                // org.json's optString returns the text null for a JSON null, so that text is
                // treated like a missing value and becomes a Kotlin null.
                val rules = buildList {
                    for (i in 0 until rulesJson.length()) {
                        val item = rulesJson.getJSONObject(i)
                        add(
                            InventoryConsumptionRule(
                                id = item.optString("id"),
                                scopeType = item.optString("scopeType").uppercase(),
                                productId = item.optString("productId").takeIf { !it.isNullOrBlank() && it != "null" },
                                category = item.optString("category").takeIf { !it.isNullOrBlank() && it != "null" }?.uppercase(),
                                categoryMatch = item.optString("categoryMatch").takeIf { !it.isNullOrBlank() && it != "null" }?.uppercase(),
                                inventoryItemId = item.optString("inventoryItemId"),
                                triggerQuantity = item.optDouble("triggerQuantity", 1.0),
                                consumeQuantity = item.optDouble("consumeQuantity", 1.0),
                                active = item.optBoolean("active", true)
                            )
                        )
                    }
                }
                // Saved before products and categories; if a later step throws, this snapshot
                // stays saved and the catalog version is not advanced.
                InventoryRecipeStorage.saveCloudSnapshot(context, cloudInventoryVersion, supplies, rules)
            }

            CatalogStorage.saveProducts(context, products)
            CatalogStorage.saveCategories(context, categories)
            // The version is written last, so an exception while saving leaves the old version and
            // the next call sends it again.
            context.getSharedPreferences(CATALOG_PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_CATALOG_VERSION, version).apply()
            TornerenCloudSyncResult(true, true, "Catálogo Cloud v$version · ${products.size} productos")
        } catch (e: Exception) {
            // Unlike mutateStaff, the exception text is shown, with a fallback when it has none.
            TornerenCloudSyncResult(false, false, "Sin conexión Cloud: ${e.message ?: "error de red"}")
        }
    }

    /**
     * Pulls staff profiles using the locally stored staff version. Profiles arrive with a PIN salt
     * and hash, and the whole list with its version is handed to TornerenCloudStaffStorage.save
     * only when the reply reports a change.
     */
    private fun syncStaffInternal(context: Context): TornerenCloudSyncResult {
        val credentials = credentials(context) ?: return TornerenCloudSyncResult(
            false,
            false,
            "Dispositivo sin credenciales Cloud"
        )
        return try {
            val knownVersion = TornerenCloudStaffStorage.version(context)
            val payload = JSONObject()
                .put("deviceUuid", credentials.first)
                .put("deviceToken", credentials.second)
                .put("knownVersion", knownVersion)
            val response = postJson(STAFF_URL, payload)
            if (!response.optBoolean("ok", false)) {
                return TornerenCloudSyncResult(
                    false,
                    false,
                    response.optString("message", "No se pudieron sincronizar usuarios")
                )
            }
            val version = response.optLong("version", knownVersion)
            // Unlike the catalog path, an unchanged reply does not store its version.
            if (!response.optBoolean("changed", false)) {
                return TornerenCloudSyncResult(
                    true,
                    false,
                    if (version <= 0L) "Sin perfiles publicados en Cloud" else "Usuarios al día"
                )
            }
            val staffJson = response.optJSONArray("staff") ?: JSONArray()
            val staff = buildList {
                for (index in 0 until staffJson.length()) {
                    // A profile without sortOrder takes its array position, so the third entry
                    // gets 2.
                    val item = staffJson.getJSONObject(index)
                    add(
                        TornerenCloudStaffProfile(
                            cloudId = item.optString("cloudId"),
                            name = item.optString("name").trim(),
                            role = item.optString("role").trim().uppercase(),
                            pinSalt = item.optString("pinSalt"),
                            pinHash = item.optString("pinHash"),
                            active = item.optBoolean("active", true),
                            sortOrder = item.optInt("sortOrder", index)
                        )
                    )
                }
            }
            TornerenCloudStaffStorage.save(context, version, staff)
            TornerenCloudSyncResult(true, true, "Usuarios Cloud v$version · ${staff.size} perfiles")
        } catch (e: Exception) {
            TornerenCloudSyncResult(false, false, "Sin conexión Cloud: ${e.message ?: "error de red"}")
        }
    }

    /**
     * Uploads at most 100 pending sales per call, one request per sale with its line items, and
     * marks each accepted sale synced with the current time.
     */
    private suspend fun flushSalesInternal(context: Context): TornerenCloudSyncResult {
        val credentials = credentials(context) ?: return TornerenCloudSyncResult(
            false,
            false,
            "Dispositivo sin credenciales Cloud"
        )
        val saleDao = TornerenDatabase.getDatabase(context).saleDao()
        val pendingSales = saleDao.getPendingCloudSales(limit = 100)
        // Nothing pending counts as success with changed=false.
        if (pendingSales.isEmpty()) return TornerenCloudSyncResult(true, false, "Ventas Cloud al día")
        // Empty string when the package lookup fails or versionName is null.
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        var synced = 0
        return try {
            // forEach is inline, so a plain return inside it exits the whole function at the first
            // rejected sale and later sales wait for the next call; return@forEach only skips the
            // current sale.
            pendingSales.forEach { sale ->
                val items = saleDao.getItemsForSale(sale.id)
                // A sale without lines is marked failed and skipped without a request, and it is
                // not counted in synced.
                if (items.isEmpty()) {
                    saleDao.markCloudSyncFailed(sale.id, "Venta sin detalle local")
                    return@forEach
                }
                val itemsJson = JSONArray().apply {
                    items.forEach { item ->
                        put(
                            JSONObject()
                                .put("productId", item.productId)
                                .put("cloudProductId", item.cloudProductId)
                                .put("productName", item.productName)
                                .put("quantity", item.quantity)
                                .put("unitPrice", item.unitPrice)
                        )
                    }
                }
                // org.json's put with a null value removes the key, so any null field is left out
                // of the body rather than sent as JSON null.
                val payload = JSONObject()
                    .put("deviceUuid", credentials.first)
                    .put("deviceToken", credentials.second)
                    .put("localSaleId", sale.id)
                    .put("foodTruck", sale.foodTruck)
                    .put("orderNumber", sale.orderNumber)
                    .put("customerName", sale.customerName)
                    .put("total", sale.total)
                    .put("paymentMethod", sale.paymentMethod)
                    .put("dateTime", sale.dateTime)
                    .put("cashierName", sale.cashierName)
                    .put("cashierCloudId", sale.cashierCloudId)
                    .put("status", sale.status.uppercase())
                    .put("cancelledAt", sale.cancelledAt)
                    .put("cancellationReason", sale.cancellationReason)
                    .put("cancelledBy", sale.cancelledBy)
                    .put("appVersion", appVersion)
                    .put("items", itemsJson)
                val response = postJson(SALES_SYNC_URL, payload)
                if (!response.optBoolean("ok", false)) {
                    val message = response.optString("message", "Venta pendiente de sincronización")
                    // The server message is cut to 240 characters before it is stored with the
                    // sale.
                    saleDao.markCloudSyncFailed(sale.id, message.take(240))
                    // changed tells whether earlier sales went through. For example, two accepted
                    // sales followed by a rejection gives ok=false, changed=true.
                    return TornerenCloudSyncResult(false, synced > 0, message)
                }
                // Marked only after an ok reply; a thrown exception leaves the current sale
                // pending, while earlier ones stay marked.
                saleDao.markCloudSynced(sale.id, System.currentTimeMillis())
                synced += 1
            }
            // synced can still be 0 here when every pending sale lacked lines, and that case is
            // reported as up to date.
            TornerenCloudSyncResult(
                true,
                synced > 0,
                if (synced > 0) "$synced venta(s) sincronizada(s) con Luxcenit Cloud" else "Ventas Cloud al día"
            )
        } catch (e: Exception) {
            TornerenCloudSyncResult(false, synced > 0, "Ventas pendientes de sincronizar: ${e.message ?: "sin conexión"}")
        }
    }

    /**
     * Same pattern for cash sessions: at most 100 per call, stopping at the first rejection, with
     * each accepted session marked synced.
     */
    private suspend fun flushCashSessionsInternal(context: Context): TornerenCloudSyncResult {
        val credentials = credentials(context) ?: return TornerenCloudSyncResult(false, false, "Dispositivo sin credenciales Cloud")
        val cashSessionDao = TornerenDatabase.getDatabase(context).cashSessionDao()
        val pendingSessions = cashSessionDao.getPendingCloudSessions(limit = 100)
        if (pendingSessions.isEmpty()) return TornerenCloudSyncResult(true, false, "Cajas Cloud al día")
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        var synced = 0
        return try {
            pendingSessions.forEach { session ->
                // A closed session missing any of the sales breakdown amounts is flagged as a legacy migration.
                val legacyAmountsPending = session.closedAt != null && listOf(
                    session.cashSales,
                    session.debitSales,
                    session.creditSales,
                    session.transferSales,
                    session.shiftTotalSales,
                    session.movementNet
                ).any { it == null }
                // An open session always sends legacyMigration=false, while a closed session whose
                // cashSales is null sends true; null amounts are left out of the body by put.
                val payload = JSONObject()
                    .put("deviceUuid", credentials.first)
                    .put("deviceToken", credentials.second)
                    .put("localSessionId", session.id)
                    .put("cashierLocalId", session.userId)
                    .put("cashierName", session.cashierName)
                    .put("foodTruck", session.foodTruck)
                    .put("openedAt", session.openedAt)
                    .put("openingCash", session.openingCash)
                    .put("closedAt", session.closedAt)
                    .put("closingCash", session.closingCash)
                    .put("expectedCash", session.expectedCash)
                    .put("difference", session.difference)
                    .put("cashSales", session.cashSales)
                    .put("debitSales", session.debitSales)
                    .put("creditSales", session.creditSales)
                    .put("transferSales", session.transferSales)
                    .put("shiftTotalSales", session.shiftTotalSales)
                    .put("movementNet", session.movementNet)
                    .put("closedBy", session.closedBy)
                    .put("closingNote", session.closingNote)
                    .put("lateClosing", session.lateClosing)
                    .put("legacyMigration", legacyAmountsPending)
                    .put("appVersion", appVersion)
                val response = postJson(CASH_SYNC_URL, payload)
                if (!response.optBoolean("ok", false)) {
                    val message = response.optString("message", "Cierre pendiente de sincronización")
                    cashSessionDao.markCloudSyncFailed(session.id, message.take(240))
                    return TornerenCloudSyncResult(false, synced > 0, message)
                }
                // Passes the closedAt value that was uploaded, together with the sync time.
                cashSessionDao.markCloudSynced(session.id, System.currentTimeMillis(), session.closedAt)
                synced += 1
            }
            // Reached only when every fetched session was accepted, so the count equals the number
            // of sessions loaded.
            TornerenCloudSyncResult(true, synced > 0, "$synced caja(s) sincronizada(s)")
        } catch (e: Exception) {
            TornerenCloudSyncResult(false, synced > 0, "Cajas pendientes: ${e.message ?: "sin conexión"}")
        }
    }

    /**
     * Not suspend, so it runs on the caller's thread; every caller shown runs it on the IO
     * dispatcher. Events are sent in stored order, and each is removed from pending storage only
     * after an ok reply. A rejected event stays pending with nothing recorded about it, and it
     * stops the loop.
     */
    private fun flushInventoryEventsInternal(context: Context): TornerenCloudSyncResult {
        val credentials = credentials(context) ?: return TornerenCloudSyncResult(false, false, "Dispositivo sin credenciales Cloud")
        val pending = InventoryRecipeStorage.pendingEvents(context)
        if (pending.isEmpty()) return TornerenCloudSyncResult(true, false, "Consumo de insumos al día")
        var processed = 0
        return try {
            pending.forEach { event ->
                val itemsJson = JSONArray().apply {
                    // Each sold line keeps its product id, name, category and quantity next to the
                    // precomputed deductions per inventory item.
                    event.items.forEach { put(JSONObject().put("productId", it.productId).put("name", it.name).put("category", it.category).put("quantity", it.quantity)) }
                }
                val deductionsJson = JSONArray().apply {
                    event.deductions.forEach { put(JSONObject().put("inventoryItemId", it.inventoryItemId).put("quantity", it.quantity)) }
                }
                // eventKey is also the key used to remove the event afterwards; null values such
                // as a missing originalEventKey are dropped by put.
                val payload = JSONObject()
                    .put("deviceUuid", credentials.first)
                    .put("deviceToken", credentials.second)
                    .put("eventKey", event.eventKey)
                    .put("eventType", event.eventType)
                    .put("originalEventKey", event.originalEventKey)
                    .put("orderNumber", event.orderNumber)
                    .put("actor", event.actor)
                    .put("items", itemsJson)
                    .put("deductions", deductionsJson)
                val response = postJson(INVENTORY_SALE_URL, payload)
                if (!response.optBoolean("ok", false)) {
                    return TornerenCloudSyncResult(false, processed > 0, response.optString("message", "Quedaron consumos pendientes de sincronizar"))
                }
                InventoryRecipeStorage.removePending(context, event.eventKey)
                processed += 1
            }
            TornerenCloudSyncResult(true, processed > 0, "$processed movimiento(s) de insumos sincronizado(s)")
        } catch (e: Exception) {
            TornerenCloudSyncResult(false, processed > 0, "Consumo de insumos pendiente: ${e.message ?: "sin conexión"}")
        }
    }

    /**
     * Both values are trimmed. A missing or blank UUID or token gives null, which every caller
     * turns into a no-credentials result before any request.
     */
    private fun credentials(context: Context): Pair<String, String>? {
        val prefs = context.getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE)
        val uuid = prefs.getString(KEY_DEVICE_UUID, null)?.trim().orEmpty()
        val token = prefs.getString(KEY_DEVICE_TOKEN, null)?.trim().orEmpty()
        return if (uuid.isBlank() || token.isBlank()) null else uuid to token
    }

    private fun postJson(url: String, payload: JSONObject): JSONObject {
        // The cast holds for http and https URLs. Connecting gives up after 10 seconds and reading
        // after 15, and the resulting IOException reaches the caller's catch.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        val response = try {
            // The body is encoded with the platform default charset, which is UTF-8 on Android.
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            // Non-2xx replies are read from the error stream, so the server's JSON with ok and
            // message still reaches the caller; a null stream yields an empty string.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            // The connection is released even when writing or reading throws.
            conn.disconnect()
        }
        // A blank body becomes an empty object, which callers read as ok=false; a body that is not
        // JSON throws JSONException, which the callers catch.
        return if (response.isBlank()) JSONObject() else JSONObject(response)
    }
}
