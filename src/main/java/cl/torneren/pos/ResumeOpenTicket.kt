/*
 * Restores a saved open ticket into the current cart, but only after several checks pass. The
 * checks run in a fixed order: the module is enabled, the ticket has not been charged, the cart is
 * empty, and the catalog still matches. Any failed check throws, and `runCatching` shows that
 * error's message as a long Toast.
 */
package cl.torneren.pos

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import cl.torneren.pos.data.SaleDao

suspend fun resumeOpenTicket(
    context: Context,
    dao: SaleDao,
    businessName: String,
    ticket: OpenTicket,
    map: SnapshotStateMap<Int, Int>,
    products: MutableState<List<PosProduct>>,
    activeTicketId: MutableState<String?>,
    ticketCustomer: MutableState<String>,
    showProfessional: MutableState<Boolean>
) {
    runCatching {
        ProfessionalAccess.requireEnabled(context, TornerenModule.OPEN_TICKETS)
        // A non-null processed sale means the ticket was already charged.
        val processed = dao.getProcessedTicketSale(businessName, ticket.id)
        check(processed == null) { "Este ticket ya fue cobrado" }
        require(map.isEmpty()) { "Guarda el carrito actual antes de retomar otro ticket" }
        // Every ticket line must still match an active catalog product with the same price and enough stock
        require(ticket.lines.all { line ->
            products.value.any { product ->
                product.id == line.productId &&
                    product.active &&
                    product.price == line.price &&
                    (!product.trackStock || product.stock >= line.quantity)
            }
        }) { "Cambió el catálogo, el precio o el stock. Revisa el ticket antes de retomarlo." }
        // State changes only after every check passes, so a rejected ticket leaves the cart and
        // ticket fields untouched.
        ticket.lines.forEach { line -> map[line.productId] = line.quantity }
        activeTicketId.value = ticket.id
        ticketCustomer.value = ticket.customer
        showProfessional.value = false
    }.onFailure { error ->
        Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
    }
}
