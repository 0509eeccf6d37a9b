package cl.torneren.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cl.torneren.pos.data.SaleDao
import cl.torneren.pos.model.Sale

/**
 * Renders the card for one entry of items; index must be within items or the lookup throws.
 */
internal class SaleItemContent(
    private val items: List<Sale>,
    private val currentUserName: String,
    private val canCancelPaidSale: Boolean,
    private val currentSessionOpenedAt: Long?,
    private val saleDao: SaleDao,
    private val onCancelSale: suspend (Sale, String, String) -> Unit,
    private val sales: MutableState<List<Sale>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sale = items[index]
        // Keyed on saleDao and sale, so the same lambda is reused across recompositions until
        // either changes.
        val onPaidSale = remember<suspend () -> Unit>(saleDao, sale) {
            { saleDao.markAsPaid(sale.id) }
        }
        // Cancels the sale, then reloads the list so the card reflects the new state
        val onCancel = remember<suspend (String, String) -> Unit>(onCancelSale, sale, saleDao) {
            { reason, cancelledBy ->
                onCancelSale(sale, reason, cancelledBy)
                // Replaces the whole list with a fresh read rather than patching the one cancelled
                // sale.
                sales.value = saleDao.getAllSales()
            }
        }
        SaleHistoryCard(
            sale = sale,
            currentUserName = currentUserName,
            canCancelPaidSale = canCancelPaidSale,
            currentSessionOpenedAt = currentSessionOpenedAt,
            onPaidSale = onPaidSale,
            onCancel = onCancel
        )
    }
}
