/*
 * Drives MainActivity's till screen end to end under Robolectric and checks the results in three
 * places: the local database and storages, the JSON held by CloudStandIn, and the bytes
 * PrinterStandIn received. Most tests begin with till(), which prepares the device, may add an
 * endpoint to CloudStandIn.outages, starts a printer, may sync the catalog, and only then shows
 * the till and logs in. The outage therefore already applies to the screen's first requests.
 * CloudStandIn is a Kotlin object, so its maps and JSON persist across tests in the same JVM.
 * Tests that change it either clear or restore it, or compare against values read before they act.
 */
package cl.torneren.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.model.CashSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.CloudStandIn
import stubs.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class TillTest {
    /**
     * Launches MainActivity for each test; compose.activity then serves as the context for the
     * database, the storages and the catalog sync.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Stays null in tests that never call till(), such as offersAnUpdateAndStopsAtTheVerifiedApk,
     * hence the safe call in closePrinter.
     */
    private var printer: PrinterStandIn? = null
    /**
     * A getter, so each use asks TornerenDatabase for the database of the current activity instead
     * of holding one across tests.
     */
    private val db get() = TornerenDatabase.getDatabase(compose.activity)

    /**
     * Closing the server socket after each test keeps a listening printer from outliving the test
     * that made it.
     */
    @After fun closePrinter() { printer?.close() }

    private fun till(syncCatalog: Boolean = true, outage: String? = null) {
        compose.activatedDevice()
        // CloudStandIn.post answers 503 to any endpoint named in outages before it even checks the
        // device, so the outage must be set before the screen first reaches the cloud.
        outage?.let { CloudStandIn.outages += it }
        printer = compose.networkPrinter()
        // Tests that sell or scan need products and supplies locally, so they keep the default;
        // the cash-session tests pass false.
        if (syncCatalog) runBlocking { TornerenCloudSyncManager.syncCatalog(compose.activity) }
        compose.showTill()
        compose.login()
    }

    /**
     * first throws if no supply has this id, which fails the test instead of returning a default
     * stock.
     */
    private fun supply(id: String) = InventoryRecipeStorage.loadSupplies(compose.activity).first { it.id == id }.stock

    /**
     * Reads the same supplies array that CloudStandIn.inventoryConsume rewrites, so stock changes
     * made by syncing show here without a request.
     */
    private fun cloudSupply(id: String) = CloudStandIn.inventory.getJSONArray("supplies").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id }.getDouble("stock")
    }

    /**
     * Leaves the outcome of CONFIRMAR to the caller: with too little money the dialog stays open
     * and a toast is shown.
     */
    private fun sellInCash(received: String) {
        compose.onNodeWithText("COBRAR").performScrollTo().performClick()
        compose.onNodeWithText("EFECTIVO").performClick()
        compose.onNodeWithText("Dinero recibido").performTextInput(received)
        compose.onNodeWithText("CONFIRMAR").performClick()
    }

    @Test fun opensTheCashSessionConfirmedInCloud() {
        till(syncCatalog = false)
        compose.openCash("15000")
        compose.waitFor("Pedido #001")
        // !! makes the test fail if no open session exists for that truck.
        val session = runBlocking { db.cashSessionDao().getOpenSession("Food Truck Demo") }!!
        assertEquals(15000, session.openingCash)
        assertEquals(false, session.cloudSyncPending)
        // CloudStandIn keys its map by "deviceUuid:localSessionId", so the match is on the body's
        // localSessionId; a null closedAt means the opening was posted rather than a close.
        assertTrue(CloudStandIn.cashSessions.values.any { it.getLong("localSessionId") == session.id && it.isNull("closedAt") })
    }

    @Test fun openingIsRefusedWithoutCloudWithAWrongClockAndWithAnUnconfirmedClose() {
        // The first cloud request the till makes is the update check, so failing it is enough to
        // show the offline screen.
        till(syncCatalog = false, outage = "app-update-check-targeted")
        compose.toTill()
        compose.waitFor("SIN CONEXIÓN CON LUXCENIT CLOUD")
        CloudStandIn.outages.clear()
        compose.onNodeWithText("REINTENTAR CONEXIÓN").performScrollTo().performClick()
        compose.waitFor("ABRIR CAJA")
        // The outage is added again so that opening the cash itself meets the 503.
        CloudStandIn.outages += "app-update-check-targeted"
        compose.openCash()
        compose.waitFor("SIN CONEXIÓN CON LUXCENIT CLOUD")
        CloudStandIn.outages.clear()
        compose.onNodeWithText("REINTENTAR CONEXIÓN").performScrollTo().performClick()
        compose.waitFor("ABRIR CAJA")
        // After a successful retry, no message about losing internet access may remain on screen.
        compose.onNodeWithText("SIN INTERNET", substring = true).assertDoesNotExist()
        // The clock check accepts a difference of at most 5 × 60 × 1000 = 300 000 ms; with the
        // server 600 000 ms ahead, |device − server| ≈ 600 000, so clockOk is false.
        CloudStandIn.clockOffsetMs = 10 * 60 * 1000L
        compose.openCash()
        compose.waitFor("FECHA Y HORA POR CORREGIR")
        compose.onNodeWithText("ABRIR AJUSTES DE FECHA Y HORA").performScrollTo().performClick()
        // Robolectric records the started intent instead of launching it, so the test can read its
        // action.
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, org.robolectric.Shadows.shadowOf(compose.activity).nextStartedActivity.action)
        CloudStandIn.clockOffsetMs = 0
        compose.onNodeWithText("REVERIFICAR FECHA Y HORA").performScrollTo().performClick()
        compose.waitFor("ABRIR CAJA")
        // Writes a session that is closed locally straight into the DAO; as the final assertion
        // shows, it still counts as pending for the cloud.
        runBlocking {
            val id = db.cashSessionDao().insertSession(CashSession(userId = 9, cashierName = "Ana", foodTruck = "Food Truck Demo", openedAt = 1000, openingCash = 0))
            db.cashSessionDao().finalizeSession(id, "Food Truck Demo", 2000, 0, 0, 0, "Ana", null, false, 0, 0, 0, 0, 0, 0)
        }
        // With its sync endpoint down, the pending close cannot be confirmed, and this blocks a
        // new opening.
        CloudStandIn.outages += "cash-session-sync"
        compose.onNodeWithText("ABRIR CAJA").performClick()
        compose.waitFor("CIERRE SIN CONFIRMAR EN CLOUD")
        CloudStandIn.outages.clear()
        compose.onNodeWithText("SINCRONIZAR Y REINTENTAR").performScrollTo().performClick()
        compose.waitFor("ABRIR CAJA")
        compose.onNodeWithText("Hay un cierre sin confirmar", substring = true).assertDoesNotExist()
        // After the retry no session may remain pending; 100 is only the query limit.
        assertTrue(runBlocking { db.cashSessionDao().getPendingCloudSessions(100) }.isEmpty())
    }

    @Test fun sellsInCashWithChangePrintsDeductsInventoryAndSyncs() {
        till()
        compose.openCash()
        compose.waitFor("Pedido #001")
        // Baselines are read first because earlier tests may already have changed the shared local
        // and cloud stock.
        val masa = supply("s-masa")
        val cloudMasa = cloudSupply("s-masa")
        compose.onNodeWithText("Empanada Pino").performClick()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("JUGOS").performClick()
        compose.onNodeWithText("Jugo Natural").performClick()
        compose.onNodeWithText("2 × Empanada Pino").assertExists()
        // 5000 is below the total of 8000, so CONFIRMAR is refused and the toast below appears.
        sellInCash("5000")
        assertEquals("El dinero recibido no alcanza para el total", ShadowToast.getTextOfLatestToast())
        // performTextInput appends to the field, so "5000" becomes "50000"; change is 50 000 −
        // 8000 = 42 000, shown as "42.000".
        compose.onNodeWithText("Dinero recibido").performTextInput("0")
        compose.onNodeWithText("Vuelto", substring = true).assertExists()
        // The change amount is read from the node's semantics, because the visible node is matched
        // only by the "Vuelto" substring.
        assertTrue(compose.onNodeWithText("Vuelto", substring = true).fetchSemanticsNode().config.toString().contains("42.000"))
        compose.onNodeWithText("CONFIRMAR").performClick()
        compose.waitFor("Pedido #002")
        val sale = runBlocking { db.saleDao().getAllSales() }.single()
        assertEquals(8000, sale.total)
        // The first sale is number 1, while the screen has already moved on to "Pedido #002".
        assertEquals(1, sale.orderNumber)
        assertEquals(listOf(2, 1), runBlocking { db.saleDao().getItemsForSale(sale.id) }.map { it.quantity })
        // Two jobs are expected for this sale, and the first one must list the product.
        compose.settle(10_000) { printer!!.jobs.size == 2 }
        assertTrue(printer!!.text(printer!!.jobs[0]).contains("Empanada Pino"))
        // The delta of 0.0 demands an exact drop of 2 in s-masa for the two empanadas.
        assertEquals(masa - 2, supply("s-masa"), 0.0)
        // inventoryConsume rounds stock to three decimals, so the exact == comparison holds for
        // whole quantities; the sale must also be stored under its localSaleId.
        compose.settle(10_000) { cloudSupply("s-masa") == cloudMasa - 2 && CloudStandIn.sales.values.any { it.getLong("localSaleId") == sale.id } }
        // Selling one juice leaves 19, which implies 20 before; the cancel test checks that this
        // 20 comes back.
        assertEquals(19, CatalogStorage.loadProducts(compose.activity, emptyList()).first { it.name == "Jugo Natural" }.stock)
    }

    @Test fun addsByTypedBarcodeAndByCamera() {
        till()
        compose.openCash()
        compose.waitFor("Pedido #001")
        compose.onNodeWithText("Escanea o escribe el código").performTextInput("7800000000042")
        compose.onNodeWithText("AGREGAR").performClick()
        compose.onNodeWithText("1 × Bebida").assertExists()
        compose.onNodeWithText("Escanea o escribe el código").performTextInput("123")
        compose.onNodeWithText("AGREGAR").performClick()
        assertEquals("Código no encontrado: 123", ShadowToast.getTextOfLatestToast())
        // The camera scanner under stubs reads this property and calls its success listener at
        // once, so the item is in the cart when performClick returns. The finally block clears the
        // property before the assertion so that later scans report failure.
        System.setProperty("stubs.camera.code", "7800000000011")
        try {
            compose.onNodeWithText("CÁMARA").performClick()
        } finally {
            System.clearProperty("stubs.camera.code")
        }
        compose.onNodeWithText("1 × Empanada Pino").assertExists()
    }

    @Test fun cancelsASaleFromHistoryAndRestoresInventory() {
        till()
        compose.openCash()
        compose.waitFor("Pedido #001")
        val naranja = supply("s-naranja")
        compose.onNodeWithText("JUGOS").performClick()
        compose.onNodeWithText("Jugo Natural").performClick()
        compose.onNodeWithText("COBRAR").performScrollTo().performClick()
        // Debit goes straight to the next order, without the received-money dialog used for cash.
        compose.onNodeWithText("DÉBITO").performClick()
        compose.waitFor("Pedido #002")
        compose.onNodeWithText("HISTORIAL DE VENTAS").performClick()
        compose.waitFor("Pedido #001")
        compose.onNodeWithText("Pedido #001").performClick()
        compose.waitFor("ANULAR ESTA VENTA")
        compose.onNodeWithText("ANULAR ESTA VENTA").performScrollTo().performClick()
        compose.waitFor("Motivo de anulación")
        compose.onNodeWithText("Motivo de anulación").performTextInput("Cliente se arrepintió")
        compose.onNodeWithText("CONFIRMAR ANULACIÓN").performClick()
        compose.waitFor("Motivo: Cliente se arrepintió")
        assertEquals("CANCELLED", runBlocking { db.saleDao().getAllSales() }.single().status)
        // The local stock of s-naranja must return exactly to its value from before the sale.
        assertEquals(naranja, supply("s-naranja"), 0.0)
        assertEquals(20, CatalogStorage.loadProducts(compose.activity, emptyList()).first { it.name == "Jugo Natural" }.stock)
        // The cloud's CANCEL event adds back the deductions of the sale it names. The result is
        // compared with the local baseline, so local and cloud stock must already agree.
        compose.settle(10_000) { cloudSupply("s-naranja") == naranja }
        compose.onNodeWithText("← VOLVER A CAJA").performClick()
        compose.waitFor("COBRAR")
    }

    @Test fun closesWithADifferenceAndItsReasonPrintsAndSyncs() {
        till()
        compose.openCash("10000")
        compose.waitFor("Pedido #001")
        compose.onNodeWithText("Empanada Pino").performClick()
        // Paying exactly 2500 means the drawer should hold 10 000 + 2500 = 12 500, the
        // expectedCash asserted below.
        sellInCash("2500")
        compose.waitFor("Pedido #002")
        compose.onNodeWithText("CERRAR TURNO").performClick()
        compose.waitFor("CIERRE DE TURNO")
        compose.onNodeWithText("Efectivo contado").performTextInput("12000")
        // Index 1 is the button inside the closing dialog; index 0 is the button that opened it,
        // which has the same text.
        compose.onAllNodesWithText("CERRAR TURNO")[1].performClick()
        // Counting 12 000 against 12 500 leaves a difference of −500, and a non-zero difference
        // needs a reason before the close is allowed.
        assertEquals("Explica la diferencia antes de cerrar", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Motivo de diferencia (obligatorio)").performTextInput("Faltó vuelto")
        compose.onAllNodesWithText("CERRAR TURNO")[1].performClick()
        // A finished close returns to the PIN screen.
        compose.waitFor("PIN de acceso")
        val closed = runBlocking { db.cashSessionDao().getAllSessions() }.single()
        assertEquals(12500, closed.expectedCash)
        assertEquals(-500, closed.difference)
        assertEquals("Faltó vuelto", closed.closingNote)
        compose.settle(10_000) { printer!!.jobs.any { printer!!.text(it).contains("FOLIO CIERRE") } }
        compose.settle(10_000) { CloudStandIn.cashSessions.values.any { it.getLong("localSessionId") == closed.id && !it.isNull("closedAt") } }
    }

    @Test fun aSessionOfAnEarlierDayIsClosedLateAndReachesCloud() {
        till(syncCatalog = false)
        // Inserts an open session from two days earlier with 5000 in the drawer, under the user
        // whose PIN is 1234.
        val id = runBlocking {
            val admin = db.userDao().getUserByPin("1234")!!
            db.cashSessionDao().insertSession(CashSession(userId = admin.id, cashierName = admin.name, foodTruck = "Food Truck Demo",
                openedAt = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L, openingCash = 5000))
        }
        // Instead of a new opening, the till first asks for this older session to be counted.
        compose.openCash()
        compose.waitFor("Efectivo contado físicamente")
        // 4800 against the 5000 opening leaves a difference, so the reason field must be filled.
        compose.onNodeWithText("Efectivo contado físicamente").performTextInput("4800")
        compose.onNodeWithText("Explica la diferencia (obligatorio)").performTextInput("Faltan monedas")
        compose.onNodeWithText("CONFIRMAR ARQUEO Y CERRAR CAJA").performScrollTo().performClick()
        compose.waitFor("PIN de acceso")
        compose.settle(10_000) { CloudStandIn.cashSessions.values.any { it.getLong("localSessionId") == id && it.getInt("closingCash") == 4800 && it.getString("closingNote") == "Faltan monedas" } }
        compose.settle(10_000) { printer!!.jobs.any { printer!!.text(it).contains("CIERRE TARDIO") } }
        // single also requires that exactly one late-close voucher was printed.
        val voucher = printer!!.jobs.map { printer!!.text(it) }.single { it.contains("CIERRE TARDIO") }
        // At least two spaces of padding must come before the amount, which is formatted with a
        // dot as the thousands separator.
        assertTrue(Regex("EFECTIVO CONTADO {2,}\\$4\\.800").containsMatchIn(voucher))
    }

    @Test fun offersAnUpdateAndStopsAtTheVerifiedApk() {
        // till() is not used here, so the server is started directly; start returns at once if it
        // is already running.
        CloudStandIn.start()
        // Offers an update only if 2 is greater than the version code the app reports.
        CloudStandIn.update.put("versionCode", 2).put("versionName", "1.1").put("releaseNotes", "Mejoras de caja")
        try {
            compose.activatedDevice()
            compose.showTill()
            compose.waitFor("Nueva versión disponible")
            compose.onNodeWithText("Mejoras de caja").assertExists()
            compose.onNodeWithText("INSTALAR").performClick()
            // The bytes CloudStandIn serves are plain text, so installation stops at this message.
            compose.waitFor("El archivo no es un APK válido.")
            compose.onNodeWithText("MÁS TARDE").performClick()
            compose.waitFor("PIN de acceso")
        } finally {
            // update is shared JSON, so the version code is set back to keep later tests from
            // being offered an update.
            CloudStandIn.update.put("versionCode", 1)
        }
    }
}
