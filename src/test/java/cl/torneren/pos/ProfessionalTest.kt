/*
 * Runs the professional modules end to end on MainActivity. Each test activates the device with a
 * plan, switches on the modules it needs, composes the till, logs in and opens cash. It then works
 * through the UI and checks the database, stored tickets, printer jobs or the customer display's
 * HTTP answers. waitFor covers texts on screen, while settle covers background work such as
 * printing and the display server.
 */
package cl.torneren.pos

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cl.torneren.pos.data.TornerenDatabase
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class ProfessionalTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Must match the business_name that activatedDevice writes, since tickets, processed tickets
     * and kitchen jobs are looked up under it.
     */
    private val business = "Food Truck Demo"
    /**
     * A getter, because activatedDevice closes and drops the database instance; a stored reference
     * could point at a closed database.
     */
    private val db get() = TornerenDatabase.getDatabase(compose.activity)

    /**
     * Modules are switched on before the till is composed. Under BASICO none may be passed, since
     * enabling one there throws.
     */
    private fun till(plan: String, vararg modules: TornerenModule, opening: String = "10000") {
        compose.activatedDevice(plan)
        modules.forEach { ProfessionalAccess.setEnabled(compose.activity, it, true) }
        compose.showTill()
        compose.login()
        compose.openCash(opening)
        // Order #001 shows once the session is open and ready for the first sale.
        compose.waitFor("Pedido #001")
    }

    /**
     * performScrollTo fails on a node outside a scrollable container; runCatching ignores that so
     * the click still happens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }

    private fun functions() {
        click("FUNCIONES · TICKETS · CAJA · RELOJ")
        compose.waitFor("FUNCIONES PROFESIONALES")
    }

    @Test fun aModuleIsRefusedUnderBasicoAndSwitchedOnUnderProfesional() {
        till("BASICO")
        functions()
        // Under BASICO the panel only offers the plan notice.
        compose.waitFor("Disponible desde el plan Profesional")
        click("VOLVER")
        // The plan is changed directly in the licence prefs, and commit writes it before the panel
        // is reopened.
        compose.activity.getSharedPreferences("torneren_cloud_license", Context.MODE_PRIVATE).edit().putString("plan", "PROFESIONAL").commit()
        functions()
        compose.onNodeWithText("Tickets abiertos").assertExists()
        // The third toggle in the panel is taken as the open-tickets switch, so reordering the
        // toggles breaks this index.
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        assertTrue(ProfessionalAccess.enabled(compose.activity, TornerenModule.OPEN_TICKETS))
        compose.waitFor("GUARDAR CARRITO COMO TICKET")
    }

    @Test fun aTicketIsSavedResumedAndPaidOnce() {
        till("PROFESIONAL", TornerenModule.OPEN_TICKETS)
        click("Empanada Pino")
        // The plus button raises the line to 2, so the ticket shows $5.000 for the two.
        click("+")
        functions()
        compose.onNodeWithText("Nombre o referencia del cliente").performTextInput("Mesa 4")
        click("GUARDAR CARRITO COMO TICKET")
        compose.waitFor("Ticket T0001 guardado")
        compose.onNodeWithText("T0001 · Mesa 4 · Administrador · $5.000").assertExists()
        // Read before paying, so the ticket's id and content can still be used after it leaves the
        // list.
        val ticket = ProfessionalOperations.tickets(compose.activity, business).single()
        click("RETOMAR")
        compose.waitFor("2 × Empanada Pino")
        click("COBRAR")
        click("DÉBITO")
        // #002 appears once the paid order is finished.
        compose.waitFor("Pedido #002")
        val sale = runBlocking { db.saleDao().getAllSales() }.single()
        assertEquals("Mesa 4", sale.customerName)
        // Paying the ticket records its id against the new sale.
        assertEquals(sale.id, runBlocking { db.saleDao().getProcessedTicketSale(business, ticket.id) })
        assertTrue(ProfessionalOperations.tickets(compose.activity, business).isEmpty())
        // Resuming the already paid ticket again, with fresh state holders, must be refused. It
        // runs on the UI thread, and the refusal appears as a toast with the same text as the
        // DAO's exception.
        compose.runOnUiThread {
            runBlocking {
                resumeOpenTicket(compose.activity, db.saleDao(), business, ticket, androidx.compose.runtime.mutableStateMapOf(),
                    androidx.compose.runtime.mutableStateOf(CatalogStorage.loadProducts(compose.activity, emptyList())),
                    androidx.compose.runtime.mutableStateOf(null), androidx.compose.runtime.mutableStateOf(""), androidx.compose.runtime.mutableStateOf(true))
            }
        }
        assertEquals("Este ticket ya fue cobrado", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aCancelledOrLeftTicketLetsGoOfTheCartAndAPaidOneIsNotListed() {
        till("PROFESIONAL", TornerenModule.OPEN_TICKETS)
        click("Empanada Pino")
        functions()
        compose.onNodeWithText("Nombre o referencia del cliente").performTextInput("Lucía Paz")
        click("GUARDAR CARRITO COMO TICKET")
        click("RETOMAR")
        compose.waitFor("1 × Empanada Pino")
        functions()
        click("CANCELAR TICKET")
        // The second node with that text is the cancel dialog's confirming button.
        compose.onAllNodesWithText("CANCELAR TICKET")[1].performClick()
        compose.onNodeWithText("Nombre o referencia del cliente").performTextInput("Lucía Paz")
        click("GUARDAR CARRITO COMO TICKET")
        // The cancelled ticket's number is not reused, so the new ticket is T0002.
        compose.waitFor("Ticket T0002 guardado")
        click("RETOMAR")
        compose.waitFor("1 × Empanada Pino")
        // The session is left with the ticket resumed; after logging in again the ticket must not
        // carry into the next sale.
        click("CERRAR SESIÓN")
        compose.login()
        compose.openCash()
        compose.waitFor("COBRAR")
        click("Empanada Queso")
        click("COBRAR")
        click("DÉBITO")
        compose.waitFor("Pedido #002")
        // The sale made after the new login has no customer name, so the left ticket's reference
        // did not reach it.
        assertEquals(null, runBlocking { db.saleDao().getAllSales() }.single().customerName)
        // The left ticket is still stored, and it is the only one.
        val paid = ProfessionalOperations.tickets(compose.activity, business).single()
        // A sale is stored directly under that ticket's id, marking it as processed without going
        // through the UI.
        runBlocking { db.saleDao().insertSaleWithItems(cl.torneren.pos.model.Sale(foodTruck = business, orderNumber = 2, customerName = null, total = 2500,
            paymentMethod = "DÉBITO", dateTime = System.currentTimeMillis()), emptyList(), paid.id) }
        functions()
        compose.waitFor("GUARDAR CARRITO COMO TICKET")
        // Within 15 seconds T0002 must vanish from the panel, because a processed ticket is not
        // listed.
        compose.settle(15_000) { compose.onAllNodesWithText("T0002", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun cashMovementsInAndOutChangeTheExpectedCash() {
        till("PROFESIONAL", TornerenModule.CASH_MOVEMENTS)
        functions()
        // A zero amount counts as missing and is refused with the amount-and-reason message.
        compose.onNodeWithText("Monto en pesos").performTextInput("0")
        compose.onNodeWithText("Motivo").performTextInput("Cambio")
        click("REGISTRAR MOVIMIENTO")
        compose.waitFor("Indica monto y motivo")
        // With 3000 in place of the 0, the movement is recorded as money in, as the net below
        // shows.
        compose.onNodeWithText("Monto en pesos").performTextReplacement("3000")
        click("REGISTRAR MOVIMIENTO")
        compose.waitFor("Movimiento registrado")
        click("Salida")
        compose.onNodeWithText("Monto en pesos").performTextInput("1000")
        compose.onNodeWithText("Motivo").performTextInput("Hielo")
        click("REGISTRAR MOVIMIENTO")
        // Net: 3000 − 1000 = 2000.
        compose.waitFor("Neto del turno: $2.000")
        click("VOLVER")
        click("CERRAR TURNO")
        // Expected cash at close: opening 10000 + 3000 − 1000 = 12000.
        compose.waitFor("Efectivo esperado: $12.000")
    }

    @Test fun theTimeClockTakesOneOpenEntryPerEmployee() {
        // No login or open cash is needed here; the clock works from the PIN screen.
        compose.activatedDevice("PROFESIONAL")
        ProfessionalAccess.setEnabled(compose.activity, TornerenModule.TIME_CLOCK, true)
        compose.showTill()
        click("MARCAR ENTRADA / SALIDA")
        compose.onNodeWithText("PIN del empleado").performTextInput("1234")
        click("ENTRADA")
        compose.waitFor("Entrada registrada: Administrador")
        compose.onNodeWithText("PIN del empleado").performTextInput("1234")
        click("ENTRADA")
        // A second entry for the same employee is refused while one is still open.
        compose.waitFor("Ya tienes una entrada abierta")
        // The exit is clicked without typing the PIN again.
        click("SALIDA")
        compose.waitFor("Salida registrada: Administrador")
        // The list then shows the entry closed with an exit.
        compose.onNodeWithText("· salida", substring = true).assertExists()
    }

    @Test fun aKitchenGroupPrintsItsCategoryAndAFailedJobIsRetried() {
        till("PROFESIONAL", TornerenModule.KITCHEN_PRINTERS)
        // Declared as var so the finally block closes whichever printer is listening at the end.
        var printer = PrinterStandIn(9103)
        try {
            functions()
            compose.onNodeWithText("Nombre: Cocina, Jugos…").performTextInput("Cocina")
            // The group takes only the EMPANADAS category.
            click("EMPANADAS")
            compose.onNodeWithText("IP o nombre de impresora Wi-Fi").performTextInput("127.0.0.1")
            compose.onNodeWithText("Puerto").performTextReplacement("9103")
            click("USAR IMPRESORA DE RED")
            click("GUARDAR GRUPO")
            compose.waitFor("Grupo guardado")
            click("VOLVER")
            click("Empanada Pino")
            click("JUGOS")
            click("Jugo Natural")
            click("COBRAR")
            click("DÉBITO")
            // settle lets the main thread run while the job travels to the printer over the
            // socket.
            compose.settle(10_000) { printer.jobs.isNotEmpty() }
            val ticket = printer.text(printer.jobs.single())
            assertTrue(ticket.contains("Empanada Pino"))
            // Only the empanada reaches this group; the juice belongs to another category and is
            // left out.
            assertFalse(ticket.contains("Jugo Natural"))
            // With the port closed, the next kitchen job cannot be delivered.
            printer.close()
            compose.waitFor("Pedido #002")
            click("EMPANADAS")
            click("Empanada Queso")
            click("COBRAR")
            click("DÉBITO")
            // The job must end in the ERROR state, read from the first job KitchenDispatch lists
            // for the business.
            compose.settle(15_000) { KitchenDispatch.jobs(compose.activity, business).first().getString("state") == "ERROR" }
            // A new printer on the same port lets the retry succeed.
            printer = PrinterStandIn(9103)
            functions()
            click("REINTENTAR")
            compose.waitFor("¿Reintentar comanda?")
            // The second REINTENTAR node is the dialog's confirmation.
            compose.onAllNodesWithText("REINTENTAR")[1].performClick()
            compose.settle(10_000) { printer.jobs.isNotEmpty() }
            assertTrue(printer.text(printer.jobs.single()).contains("Empanada Queso"))
            // The job is then shown as sent.
            compose.waitFor("ENVIADO")
        } finally {
            printer.close()
        }
    }

    @Test fun theCustomerDisplayServesItsPageAndTheCart() {
        till("PROFESIONAL")
        functions()
        // The fifth toggle is taken as the customer-display switch, so this index also depends on
        // the toggle order.
        compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        // The access token sits in a private field of CustomerDisplayServer and is read by
        // reflection. The page and its state are served on local port 8765 under that token.
        val token = CustomerDisplayServer::class.java.getDeclaredField("token").apply { isAccessible = true }.get(CustomerDisplayServer) as String
        assertTrue(URL("http://127.0.0.1:8765/$token").readText().contains("Luxcenit · Tu compra"))
        click("VOLVER")
        click("Empanada Pino")
        // The state endpoint is polled until the cart line appears, since the server is updated in
        // the background.
        compose.settle(5_000) { URL("http://127.0.0.1:8765/$token/state").readText().contains("\"Empanada Pino\"") }
        click("COBRAR")
        click("DÉBITO")
        // After payment, the state reports the order as paid.
        compose.settle(5_000) { URL("http://127.0.0.1:8765/$token/state").readText().contains("Pedido #001 pagado") }
        click("Empanada Queso")
        // Adding a product and then removing it leaves the state with an empty lines array.
        click("−")
        compose.settle(5_000) { URL("http://127.0.0.1:8765/$token/state").readText().contains("\"lines\":[]") }
    }
}
