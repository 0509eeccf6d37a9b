/*
 * Submits the cancel dialog by passing the trimmed reason and the loaded items to the callback,
 * then records its message and clears the in-progress flag whatever the outcome.
 */
package cl.torneren.pos

import androidx.compose.runtime.MutableState
import cl.torneren.pos.model.SaleItem

internal class SaleHistoryCardCancel(
    private val onCancelSale: suspend (String, List<SaleItem>) -> Pair<Boolean, String>,
    private val cancelReason: MutableState<String>,
    private val saleItems: MutableState<List<SaleItem>>,
    private val cancelling: MutableState<Boolean>,
    private val cancelMessage: MutableState<String>,
    private val showCancelDialog: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val reason = cancelReason.value.trim()
        val items = saleItems.value
        val (ok, msg) = onCancelSale(reason, items)
        cancelling.value = false
        cancelMessage.value = msg
        // Only success closes the dialog; on failure it stays open with the returned message set.
        if (ok) {
            showCancelDialog.value = false
        }
    }
}
