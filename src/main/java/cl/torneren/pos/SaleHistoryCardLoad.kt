package cl.torneren.pos

import androidx.compose.runtime.MutableState
import cl.torneren.pos.model.SaleItem

/** Carga los ítems de la venta y expande la tarjeta. */
internal class SaleHistoryCardLoad(
    private val onLoadItems: suspend () -> List<SaleItem>,
    private val saleItems: MutableState<List<SaleItem>>,
    private val expanded: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Items go in first; if loading throws, the card stays collapsed.
        saleItems.value = onLoadItems()
        expanded.value = true
    }
}
