/*
 * Wraps a cancellation callback for one sale and, on success, reloads every sale from the DAO into
 * the shared list state.
 */
package cl.torneren.pos

import androidx.compose.runtime.MutableState
import cl.torneren.pos.data.SaleDao
import cl.torneren.pos.model.Sale
import cl.torneren.pos.model.SaleItem

internal class SaleCancelAndReload(
    private val onCancelSale: suspend (Sale, String, List<SaleItem>) -> Pair<Boolean, String>,
    private val sale: Sale,
    private val saleDao: SaleDao,
    private val sales: MutableState<List<Sale>>
) {
    suspend operator fun invoke(reason: String, items: List<SaleItem>): Pair<Boolean, String> {
        val r = onCancelSale(sale, reason, items)
        // A false first element leaves the list untouched; the callback's flag and message go back
        // to the caller unchanged.
        if (r.first) {
            reloadSales(sales = sales, dao = saleDao)
        }
        return r
    }
}

/**
 * Reads every sale into the list state.
 */
internal suspend fun reloadSales(sales: MutableState<List<Sale>>, dao: SaleDao) {
    sales.value = dao.getAllSales()
}
