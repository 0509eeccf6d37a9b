/*
 * Checks the sale and cash-session DAOs against the app database under Robolectric. Each test
 * keeps to its own food-truck key (T1 to T5) and filters by it, so rows written by other tests in
 * the same database don't change its counts. The two helpers fill a Sale or CashSession with fixed
 * values, leaving only the truck, time, amount and payment method or user to vary. The tests cover
 * a sale with items guarded by a ticket id, totals and counts over time ranges, cloud sync flags,
 * cancelling a sale, and the opening, closing and sync clearing of sessions.
 */
package cl.torneren.pos

import androidx.test.core.app.ApplicationProvider
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.model.CashSession
import cl.torneren.pos.model.Sale
import cl.torneren.pos.model.SaleItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    /**
     * Obtained through getDatabase with the application context; both DAOs below come from this
     * one instance.
     */
    private val db = TornerenDatabase.getDatabase(ApplicationProvider.getApplicationContext())
    private val sales = db.saleDao()
    private val sessions = db.cashSessionDao()

    /**
     * Every sale built here has order number 1 and no customer name; at is the sale's time in
     * milliseconds, and method defaults to EFECTIVO.
     */
    private fun sale(truck: String, at: Long, total: Int, method: String = "EFECTIVO") =
        Sale(foodTruck = truck, orderNumber = 1, customerName = null, total = total, paymentMethod = method, dateTime = at)

    /**
     * Sessions open with 10_000 in cash under user 1 unless another user id is given.
     */
    private fun session(truck: String, openedAt: Long, userId: Long = 1) =
        CashSession(userId = userId, cashierName = "Ana", foodTruck = truck, openedAt = openedAt, openingCash = 10_000)

    @Test fun saleWithItemsIsSavedAndADuplicateTicketSavesNothing() = runBlocking {
        // saleId is 0 because the real id only exists once insertSaleWithItems returns it.
        val items = listOf(SaleItem(saleId = 0, productId = 1, productName = "Empanada", quantity = 2, unitPrice = 2500))
        val id = sales.insertSaleWithItems(sale("T1", 1000, 5000), items, "ticket-1")
        // Each stored item is compared after zeroing its own generated id, so the check covers its
        // content and its link to the returned sale id.
        assertEquals(listOf(items[0].copy(saleId = id)), sales.getItemsForSale(id).map { it.copy(id = 0) })
        // The ticket id is recorded per truck and leads back to the sale it paid.
        assertEquals(id, sales.getProcessedTicketSale("T1", "ticket-1"))
        assertEquals(listOf("ticket-1"), sales.getProcessedTicketIds("T1"))
        try {
            // A later time and another total make no difference: the same ticket under the same
            // truck is refused whatever the sale holds.
            sales.insertSaleWithItems(sale("T1", 2000, 9000), items, "ticket-1")
            fail("a ticket already charged must be refused")
        } catch (e: IllegalStateException) {
            assertEquals("Este ticket ya fue cobrado", e.message)
        }
        // Only one T1 sale exists, so the refused call stored no second sale.
        assertEquals(1, sales.getAllSales().count { it.foodTruck == "T1" })
        // The same ticket id under another business is another sale.
        sales.insertSaleWithItems(sale("T1b", 2000, 9000), items, "ticket-1")
        assertEquals(1, sales.getAllSales().count { it.foodTruck == "T1b" })
    }

    /**
     * Four T2 sales are stored: 1000 cash at time 1000, 2000 debit at 1999, 4000 cash at 1500
     * (cancelled below) and 8000 cash at 2000.
     */
    @Test fun totalsUseAHalfOpenRangeLeaveCancelledOutAndOrderNumbersCountEverySale() = runBlocking {
        sales.insertSale(sale("T2", 1000, 1000))
        sales.insertSale(sale("T2", 1999, 2000, "DÉBITO"))
        val cancelled = sales.insertSale(sale("T2", 1500, 4000))
        sales.insertSale(sale("T2", 2000, 8000))
        // cancelSale returns the number of rows it changed, here one.
        assertEquals(1, sales.cancelSale(cancelled, 3000, "error", "Ana"))
        // Cash in [1000, 2000) gives 1000. The sale at 1000 counts because the start is inclusive,
        // the one at 2000 is left out because the end is exclusive, and the cancelled 4000 is
        // excluded.
        assertEquals(1000, sales.getSalesTotalByPaymentMethodBetween("T2", "EFECTIVO", 1000, 2000))
        // All methods in the same range: 1000 + 2000 = 3000.
        assertEquals(3000, sales.getSalesTotalBetween("T2", 1000, 2000))
        // Cash since 0: 1000 + 8000 = 9000, again without the cancelled sale.
        assertEquals(9000, sales.getSalesTotalByPaymentMethod("T2", "EFECTIVO", 0))
        // Every method since 0: 1000 + 2000 + 8000 = 11000.
        assertEquals(11000, sales.getSalesTotalSince("T2", 0))
        // The three sales in [1000, 2000) include the cancelled one, so the next number is 3 + 1 =
        // 4.
        assertEquals(4, sales.getNextOrderNumber("T2", 1000, 2000))
        // Counting from 1999 inclusive takes the sales at 1999 and 2000.
        assertEquals(2, sales.countSalesSince("T2", 1999))
    }

    @Test fun saleSyncStatesAndCancellingOnlyOnce() = runBlocking {
        // New sales start pending for the cloud and are read back in insertion order.
        val a = sales.insertSale(sale("T3", 1, 100))
        val b = sales.insertSale(sale("T3", 2, 200))
        val c = sales.insertSale(sale("T3", 3, 300))
        // Local helper, so each later check reads only this test's pending ids.
        fun pending() = runBlocking { sales.getPendingCloudSales(100).filter { it.foodTruck == "T3" }.map { it.id } }
        assertEquals(listOf(a, b), sales.getPendingCloudSales(100).filter { it.foodTruck == "T3" }.take(2).map { it.id })
        sales.markCloudSynced(a, 50)
        sales.markCloudSyncFailed(b, "HTTP 500")
        // After one success and one failure only c is left; the failed sale no longer appears in
        // this pending list.
        assertEquals(listOf(c), pending())
        val stored = sales.getAllSales().first { it.id == a }
        assertEquals(false, stored.cloudSyncPending)
        assertEquals(50L, stored.cloudSyncedAt)
        // The first cancel changes one row. The second changes none and leaves the first reason in
        // place.
        assertEquals(1, sales.cancelSale(a, 99, "cliente se arrepintió", "Ana"))
        assertEquals(0, sales.cancelSale(a, 100, "otra vez", "Ana"))
        val cancelled = sales.getAllSales().first { it.id == a }
        assertEquals("CANCELLED", cancelled.status)
        assertEquals("cliente se arrepintió", cancelled.cancellationReason)
        // Cancelling clears the sync time and puts the sale back into the pending list with c,
        // while b stays out.
        assertNull(cancelled.cloudSyncedAt)
        assertEquals(listOf(a, c), pending())
    }

    @Test fun openSessionsAreFoundOldestFirstAndFinalizeClosesOnce() = runBlocking {
        // Two sessions for the same truck are open at once, opened at 100 and 200 by different
        // users.
        val first = sessions.insertSession(session("T4", 100))
        val second = sessions.insertSession(session("T4", 200, userId = 2))
        // The list is ordered oldest first, while getOpenSession returns the newest.
        assertEquals(listOf(first, second), sessions.getOpenSessions("T4").map { it.id })
        assertEquals(second, sessions.getOpenSession("T4")?.id)
        assertEquals(2, sessions.countOpenSessions("T4"))
        // The truck passed must match the session's. With another truck nothing is closed and 0
        // comes back.
        assertEquals(0, sessions.finalizeSession(first, "otro", 300, 1, 1, 0, "Ana", null, false, 0, 0, 0, 0, 0, 0))
        assertEquals(1, sessions.finalizeSession(first, "T4", 300, 12_000, 11_000, 1000, "Ana", "propina", false, 1000, 0, 0, 0, 1000, 0))
        // A session that is already closed is not closed again: 0 rows, and closedAt stays 300 as
        // read below.
        assertEquals(0, sessions.finalizeSession(first, "T4", 400, 12_000, 11_000, 1000, "Ana", null, false, 1000, 0, 0, 0, 1000, 0))
        val closed = sessions.getSessionById(first)!!
        assertEquals(false, closed.isOpen)
        assertEquals(300L, closed.closedAt)
        assertEquals(12_000, closed.closingCash)
        assertEquals("propina", closed.closingNote)
        assertEquals(listOf(second), sessions.getOpenSessions("T4").map { it.id })
    }

    @Test fun pendingSessionsIncludeOpenOnesAndClearOnlyWhileTheCloseStillMatches() = runBlocking {
        // An open session with no close time is already pending for the cloud.
        val id = sessions.insertSession(session("T5", 100))
        assertTrue(sessions.getPendingCloudSessions(1000).any { it.id == id && it.closedAt == null })
        // With a null close time, the sync clears the flag while the session is still open.
        sessions.markCloudSynced(id, 150, null)
        assertTrue(sessions.getPendingCloudSessions(1000).none { it.id == id })
        // Closing makes the session pending again, and read keeps the close time of 300 seen at
        // that point.
        sessions.finalizeSession(id, "T5", 300, 0, 0, 0, "Ana", null, false, 0, 0, 0, 0, 0, 0)
        val read = sessions.getPendingCloudSessions(1000).first { it.id == id }
        // A failure stores its message and keeps the session pending.
        sessions.markCloudSyncFailed(id, "sin red")
        assertEquals("sin red", sessions.getSessionById(id)!!.cloudSyncError)
        assertTrue(sessions.getPendingCloudSessions(1000).any { it.id == id })
        // Closed again after being read: the sync of the old close does not clear it.
        sessions.updateSession(sessions.getSessionById(id)!!.copy(closedAt = 400))
        // The sync reports the close time it was read with (300), which no longer matches 400, so
        // the flag stays set.
        sessions.markCloudSynced(id, 500, read.closedAt)
        assertTrue(sessions.getSessionById(id)!!.cloudSyncPending)
        // Reporting the current close time of 400 does clear it.
        sessions.markCloudSynced(id, 600, 400)
        assertEquals(false, sessions.getSessionById(id)!!.cloudSyncPending)
    }
}
