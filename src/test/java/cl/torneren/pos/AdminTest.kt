/*
 * Drives the administration panel of MainActivity under Robolectric and checks what each action
 * stores: theme and order-number settings, catalogue edits and file imports, cloud staff profiles,
 * stock movements, the day report, printer settings and remote support requests. Most tests start
 * from panel(), open a section, and click through it by its visible Spanish text. Results are
 * checked in the stored settings, CatalogStorage, the Room database, the printer objects' jobs or
 * CloudStandIn's collections, not only on screen.
 */
package cl.torneren.pos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.model.Sale
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CloudStandIn

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * The rule launches MainActivity before each test; db is read again from that activity on
     * every use.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val db get() = TornerenDatabase.getDatabase(compose.activity)

    /**
     * The steps run in this order: the device is activated and the till shown before login. The
     * final wait means the panel is on screen before the test clicks anything.
     */
    private fun panel() {
        compose.activatedDevice()
        compose.showTill()
        compose.login()
        compose.waitFor("PANEL DE ADMINISTRACIÓN")
    }

    /**
     * Scrolls the section button into view before clicking, then waits for the back link each
     * section screen shows.
     */
    private fun open(section: String) {
        compose.onNodeWithText(section).performScrollTo().performClick()
        compose.waitFor("← VOLVER AL PANEL")
    }

    /**
     * performScrollTo throws when the node has no scrollable parent, so runCatching ignores that
     * failure and the click still happens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }

    /**
     * The button must be clicked first so that Robolectric records the document-picker intent it
     * starts. The test checks that intent is ACTION_OPEN_DOCUMENT and answers it with RESULT_OK
     * and a file Uri, as if the user had chosen that file.
     */
    private fun pick(button: String, file: File) {
        click(button)
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The sale is dated three days back (3 × 24 × 60 × 60 × 1000 = 259,200,000 ms). With reset
     * mode NEVER it still counts, so the till shows #002. After switching to a reset at each shift
     * opening it no longer counts, so the till shows #001.
     */
    @Test fun themeIsSavedAndResetModeMovesTheNextOrderNumber() {
        panel()
        click("OSCURO")
        assertEquals(TornerenThemeMode.DARK, TornerenThemeStorage.load(compose.activity))
        runBlocking {
            db.saleDao().insertSale(Sale(foodTruck = "Food Truck Demo", orderNumber = 1, customerName = null, total = 1000,
                paymentMethod = "EFECTIVO", dateTime = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L))
        }
        click("Nunca")
        assertEquals(TornerenOrderResetMode.NEVER, TornerenOrderNumberSettingsStorage.load(compose.activity))
        compose.openCash()
        compose.waitFor("Pedido #002")
        click("← VOLVER AL PANEL")
        click("Cada apertura de turno")
        click("IR A CAJA")
        compose.waitFor("Pedido #001")
    }

    /**
     * A non-numeric price is refused with a toast and creates nothing; the corrected price, a
     * barcode and the last AGUA node are then used to create the product.
     */
    @Test fun createsAndEditsAProductRefusingABadPrice() {
        panel()
        open("CATÁLOGO")
        click("+ PRODUCTO")
        compose.onNodeWithText("Nombre").performTextInput("Completo")
        compose.onNodeWithText("Precio").performTextInput("tres mil")
        click("CREAR")
        assertEquals("El precio debe ser un número", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Precio").performTextReplacement("3500")
        compose.onNodeWithText("Código de barras (opcional)").performTextInput("7801234")
        compose.onAllNodesWithText("AGUA").onLast().performClick()
        click("CREAR")
        compose.waitFor("Completo")
        // single fails the test if the name is absent or appears more than once.
        assertEquals(3500, CatalogStorage.loadProducts(compose.activity, emptyList()).single { it.name == "Completo" }.price)
        // The edit changes only the price, which the list shows as $3.900 with a dot for
        // thousands; the barcode set at creation must survive the save.
        compose.onAllNodesWithText("EDITAR").onLast().performScrollTo().performClick()
        compose.waitFor("EDITAR PRODUCTO")
        compose.onNodeWithText("Precio").performTextReplacement("3900")
        click("GUARDAR")
        compose.waitFor("$3.900")
        val saved = CatalogStorage.loadProducts(compose.activity, emptyList()).single { it.name == "Completo" }
        assertEquals(3900, saved.price)
        assertEquals("7801234", saved.barcode)
    }

    @Test fun importsExcelAndCsvReplacingTheCatalogAndRefusesAMissingColumn() {
        panel()
        open("CATÁLOGO")
        // The .xlsx is a zip holding only xl/worksheets/sheet1.xml with inline-string cells.
        val xlsx = File(compose.activity.cacheDir, "catalogo.xlsx")
        ZipOutputStream(xlsx.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            // Builds one row: 'A' + i gives the column letter, so row 1 gets cells A1 to D1, each
            // an inlineStr holding its text.
            val cells = { r: Int, values: List<String> -> values.mapIndexed { i, v -> "<c r=\"${'A' + i}$r\" t=\"inlineStr\"><is><t>$v</t></is></c>" }.joinToString("") }
            // The price "1.800" uses a dot for thousands and must be stored as 1800, next to 5900
            // for the other row.
            zip.write(("<worksheet><sheetData><row r=\"1\">${cells(1, listOf("Categoría", "Producto", "Precio", "Activo"))}</row>" +
                "<row r=\"2\">${cells(2, listOf("Sandwich", "Barros Luco", "5900", "SI"))}</row>" +
                "<row r=\"3\">${cells(3, listOf("Bebidas", "Café", "1.800", "SI"))}</row></sheetData></worksheet>").toByteArray())
        }
        pick("IMPORTAR CATÁLOGO DESDE EXCEL", xlsx)
        // The import first shows a summary with product and category counts; only REEMPLAZAR
        // CATÁLOGO replaces the stored catalogue.
        compose.waitFor("2 productos y 2 categorías")
        click("REEMPLAZAR CATÁLOGO")
        compose.waitFor("Barros Luco")
        assertEquals(listOf("Barros Luco" to 5900, "Café" to 1800), CatalogStorage.loadProducts(compose.activity, emptyList()).map { it.name to it.price })

        val csv = File(compose.activity.cacheDir, "otra.csv")
        // This CSV starts with a byte-order mark, uses semicolons and other header names such as
        // Precio venta. "2.990" must become 2990, and the empty barcode on the last row is
        // accepted.
        csv.writeText("\uFEFFCategoría;Nombre;Precio venta;Código de barras\nEmpanadas;Pino horneada;2.990;780555\nJugos;Frambuesa;3.200;\n")
        pick("IMPORTAR CSV DE OTRA PLATAFORMA", csv)
        compose.waitFor("2 productos y 2 categorías")
        click("REEMPLAZAR CATÁLOGO")
        compose.waitFor("Pino horneada")
        val products = CatalogStorage.loadProducts(compose.activity, emptyList())
        assertEquals(listOf(2990, 3200), products.map { it.price })
        assertEquals("780555", products.first().barcode)

        // This file has no price column, so the import is refused with that message and the two
        // products from the CSV above are kept.
        csv.writeText("Categoría;Nombre\nEmpanadas;Pino\n")
        pick("IMPORTAR CSV DE OTRA PLATAFORMA", csv)
        compose.waitFor("No pude identificar la columna PRECIO / PRECIO POR DEFECTO")
        assertEquals(2, CatalogStorage.loadProducts(compose.activity, emptyList()).size)
    }

    @Test fun syncsFromCloudManagesStaffProfilesAndTheirPinLogsIn() {
        panel()
        open("CLOUD · USUARIOS")
        // Empties the staff array first, by removing index 0 until length() is 0, so only profiles
        // created here exist.
        CloudStandIn.staff.let { while (it.length() > 0) it.remove(0) }
        click("↻ SINCRONIZAR")
        compose.waitFor("productos")
        // After the sync the catalogue must hold a product whose cloudId is p-jugo.
        assertTrue(CatalogStorage.loadProducts(compose.activity, emptyList()).any { it.cloudId == "p-jugo" })
        click("+ CREAR PERFIL")
        compose.onNodeWithText("Nombre").performTextInput("Dueña")
        click("ADMIN")
        compose.onNodeWithText("PIN").performTextInput("4321")
        click("GUARDAR")
        compose.waitFor("Dueña · ADMIN")
        click("+ CREAR PERFIL")
        // No role is chosen for Beto, so once Beto is accepted below the profile shows as CASHIER.
        compose.onNodeWithText("Nombre").performTextInput("Beto")
        compose.onNodeWithText("PIN").performTextInput("5555")
        click("GUARDAR")
        compose.waitFor("Se requiere el PIN de un administrador")
        // The session PIN is the demo's; the Cloud admin's PIN authorizes further changes.
        logoutAndLogin("4321")
        open("CLOUD · USUARIOS")
        click("+ CREAR PERFIL")
        compose.onNodeWithText("Nombre").performTextInput("Beto")
        compose.onNodeWithText("PIN").performTextInput("5555")
        click("GUARDAR")
        compose.waitFor("Beto · CASHIER")
        // Index 1 picks the second EDITAR and ELIMINAR buttons, which belong to the entry that is
        // not Dueña, as the last assertion shows; the last ELIMINAR node is the one clicked to
        // confirm.
        compose.onAllNodesWithText("EDITAR")[1].performScrollTo().performClick()
        compose.onNodeWithText("Nombre").performTextReplacement("Alberto")
        click("GUARDAR")
        compose.waitFor("Alberto · CASHIER")
        compose.onAllNodesWithText("ELIMINAR")[1].performScrollTo().performClick()
        compose.waitFor("ELIMINAR PERFIL")
        compose.onAllNodesWithText("ELIMINAR").onLast().performClick()
        compose.waitFor("Perfil eliminado correctamente")
        assertEquals(listOf("Dueña"), TornerenCloudStaffStorage.load(compose.activity).map { it.name })
    }

    /**
     * Returns to the panel and logs out before logging in with the given PIN; the wait confirms
     * that PIN opened the admin panel.
     */
    private fun logoutAndLogin(pin: String) {
        click("← VOLVER AL PANEL")
        click("CERRAR SESIÓN")
        compose.login(pin)
        compose.waitFor("PANEL DE ADMINISTRACIÓN")
    }

    @Test fun stockEntryAndAdjustmentAreListedAsMovements() {
        panel()
        open("INVENTARIO")
        // Both actions act on the first product's buttons. The history must show each change with
        // stock before and after, 0 → 12 and then 12 → 10, and the entry keeps its note.
        compose.onAllNodesWithText("+ ENTRADA")[0].performClick()
        compose.onNodeWithText("Cantidad que entra").performTextInput("12")
        compose.onNodeWithText("Nota / motivo").performTextInput("Compra feria")
        click("GUARDAR")
        compose.waitFor("Stock 12")
        compose.onAllNodesWithText("AJUSTAR")[0].performClick()
        compose.onNodeWithText("Stock contado").performTextReplacement("10")
        click("GUARDAR")
        compose.waitFor("Stock 10")
        click("HISTORIAL DE MOVIMIENTOS")
        compose.waitFor("MOVIMIENTOS DE STOCK")
        compose.onNodeWithText("ENTRADA Empanada Pino: 0 → 12 (Compra feria)", substring = true).assertExists()
        compose.onNodeWithText("AJUSTE Empanada Pino: 12 → 10", substring = true).assertExists()
        click("CERRAR")
    }

    /**
     * This test does not call panel(), because the sales and a finalised cash session are written
     * before the till is shown. The report therefore already holds 4000 + 2500 = 6500 for the day,
     * with 2500 under DÉBITO.
     */
    @Test fun reportTotalsTheDayAndAClosedShiftsVoucherIsReprinted() {
        compose.activatedDevice()
        val printer = compose.networkPrinter()
        try {
            val now = System.currentTimeMillis()
            runBlocking {
                db.saleDao().insertSale(Sale(foodTruck = "Food Truck Demo", orderNumber = 1, customerName = null, total = 4000, paymentMethod = "EFECTIVO", dateTime = now))
                db.saleDao().insertSale(Sale(foodTruck = "Food Truck Demo", orderNumber = 2, customerName = null, total = 2500, paymentMethod = "DÉBITO", dateTime = now))
                val id = db.cashSessionDao().insertSession(cl.torneren.pos.model.CashSession(userId = 1, cashierName = "Ana", foodTruck = "Food Truck Demo", openedAt = now - 1000, openingCash = 1000))
                db.cashSessionDao().finalizeSession(id, "Food Truck Demo", now, 5000, 5000, 0, "Ana", null, false, 4000, 2500, 0, 0, 6500, 0)
            }
            compose.showTill()
            compose.login()
            open("REPORTES Y TURNOS")
            click("ACTUALIZAR REPORTE")
            compose.waitFor("TOTAL DEL DÍA: $6.500")
            compose.onNodeWithText("DÉBITO: $2.500").assertExists()
            click("ACTUALIZAR HISTORIAL")
            compose.waitFor("Turno 1 · Ana")
            click("REIMPRIMIR VOUCHER DE CIERRE")
            // settle polls the printer's jobs, up to the 10_000 limit, until one contains FOLIO
            // CIERRE.
            compose.settle(10_000) { printer.jobs.any { printer.text(it).contains("FOLIO CIERRE") } }
        } finally {
            // Closing in finally releases the printer even when an assertion fails.
            printer.close()
        }
    }

    @Test fun networkPrinterIsSavedTestedAndItsLogShownAndCleared() {
        panel()
        // The printer is created with 9101, the same port typed for the customer role below.
        val printer = stubs.PrinterStandIn(9101)
        try {
            open("IMPRESORAS")
            compose.onAllNodesWithText("IP de la impresora")[0].performTextInput("127.0.0.1")
            compose.onAllNodesWithText("Puerto")[0].performTextReplacement("9101")
            click("GUARDAR Voucher cliente")
            compose.waitFor("Impresora de Voucher cliente guardada")
            assertEquals("127.0.0.1", TornerenPrinterSettingsStorage.loadForRole(compose.activity, TornerenPrinterRole.CUSTOMER).networkHost)
            click("PRUEBA Voucher cliente")
            compose.settle(10_000) { printer.jobs.isNotEmpty() }
            compose.waitFor("Prueba Voucher cliente enviada")
            click("DETECTAR IMPRESORAS")
            compose.waitFor("127.0.0.1:9101")
            compose.onAllNodesWithText("127.0.0.1:9101", substring = true)[1].performScrollTo().performClick()
            click("GUARDAR Comanda / cocina")
            assertEquals(9101, TornerenPrinterSettingsStorage.loadForRole(compose.activity, TornerenPrinterRole.KITCHEN).networkPort)
            click("PRUEBA Comanda / cocina")
            // Each test print adds one job, so two jobs mean both roles have printed.
            compose.settle(10_000) { printer.jobs.size == 2 }
            click("VER REGISTRO")
            compose.waitFor("REGISTRO DE IMPRESORA")
            compose.onNodeWithText("Impresora de red 58 mm", substring = true).assertExists()
            click("COPIAR")
            val clipboard = compose.activity.getSystemService(android.content.ClipboardManager::class.java)
            // The copied log must contain the customer role's test entry; BORRAR then empties the
            // log.
            assertTrue(clipboard!!.primaryClip!!.getItemAt(0).text.contains("PRUEBA CUSTOMER"))
            click("BORRAR")
            compose.waitFor("El registro está vacío.")
        } finally {
            printer.close()
        }
    }

    @Test fun remoteSupportIsRequestedAndCancelled() {
        panel()
        click("SOLICITAR SOPORTE REMOTO")
        compose.waitFor("SOPORTE REMOTO AUTORIZADO")
        compose.onNodeWithText("PASO 2: ID AnyDesk").performTextInput("123456789")
        // onNode needs exactly one toggleable node on screen. The last SOLICITAR SOPORTE REMOTO
        // node is the one that sends the form.
        compose.onNode(androidx.compose.ui.test.isToggleable()).performScrollTo().performClick()
        compose.onAllNodesWithText("SOLICITAR SOPORTE REMOTO").onLast().performScrollTo().performClick()
        // The request must appear in CloudStandIn.supportRequests with the typed ID, first as
        // PENDING and, after FINALIZAR / CANCELAR, as CANCELLED.
        compose.settle(10_000) { CloudStandIn.supportRequests.values.any { it.getString("anydeskId") == "123456789" && it.getString("status") == "PENDING" } }
        compose.waitFor("FINALIZAR / CANCELAR")
        click("FINALIZAR / CANCELAR")
        compose.settle(10_000) { CloudStandIn.supportRequests.values.any { it.getString("anydeskId") == "123456789" && it.getString("status") == "CANCELLED" } }
    }
}
