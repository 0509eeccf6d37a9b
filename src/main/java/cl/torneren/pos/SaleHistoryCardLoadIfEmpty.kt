/*
 * Opens the cancel dialog after fetching items only if none are loaded, and after clearing the old
 * reason and message.
 */
package cl.torneren.pos

import androidx.compose.runtime.MutableState
import cl.torneren.pos.model.SaleItem

internal class SaleHistoryCardLoadIfEmpty(
    private val onLoadItems: suspend () -> List<SaleItem>,
    private val saleItems: MutableState<List<SaleItem>>,
    private val cancelReason: MutableState<String>,
    private val cancelMessage: MutableState<String>,
    private val showCancelDialog: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // A loaded list is reused; an empty result is fetched again on the next open.
        if (saleItems.value.isEmpty()) {
            saleItems.value = onLoadItems()
        }
        cancelReason.value = ""
        cancelMessage.value = ""
        showCancelDialog.value = true
    }
}
