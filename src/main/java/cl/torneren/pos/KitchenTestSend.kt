/*
 * Prints a test ticket to a kitchen group's printer using that group's settings. It then hands the
 * outcome text to showKitchenTestMessage on the main thread.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendKitchenTest(
    context: Context,
    business: String,
    group: KitchenGroup,
    message: MutableState<String>
) {
    // Order number 0 and a single zero-priced item make up the test ticket. A thrown exception's
    // message, or "Error" if it has none, becomes the result.
    val result = runCatching {
        TornerenPrinterManager.printKitchenGroup(
            context = context,
            businessName = business,
            orderNumber = 0,
            groupName = "PRUEBA · ${group.name}",
            items = listOf(
                TornerenPrintSaleItem(
                    name = "Prueba de cocina",
                    quantity = 1,
                    unitPrice = 0
                )
            ),
            settings = group.settings
        )
        "Prueba enviada"
    }.getOrElse { it.message ?: "Error" }
    // Writes the message state on the main thread, whatever dispatcher the caller is running on.
    withContext(Dispatchers.Main) {
        showKitchenTestMessage(
            result = result,
            message = message
        )
    }
}
