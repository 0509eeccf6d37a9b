/*
 * Shows every recorded sale as a list and lets a permitted user void a sale from the current
 * session. SalesHistoryScreen reads all sales from the database's sale DAO once on entry and draws
 * one SaleHistoryCard per sale. Each card loads its line items only when it is first expanded,
 * through onLoadItems. A void starts in the card's dialog, passes through the screen's wrapper to
 * the caller's onCancelSale, and only a true result makes the screen re-read the whole list so the
 * card shows ANULADA. The Boolean/String pair is handed back to the card, which closes the dialog
 * on success or shows the message on failure.
 */
package cl.torneren.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.model.Sale
import cl.torneren.pos.model.SaleItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * currentUserName appears only in the void dialog. canCancelPaidSale and currentSessionOpenedAt
 * decide per card whether voiding is offered. onCancelSale performs the void and returns success
 * plus a message that the card shows on failure.
 */
@Composable
fun SalesHistoryScreen(
    onBack: () -> Unit,
    currentUserName: String,
    canCancelPaidSale: Boolean,
    currentSessionOpenedAt: Long?,
    onCancelSale: suspend (Sale, String, List<SaleItem>) -> Pair<Boolean, String>
) {
    val context = LocalContext.current
    val dao = TornerenDatabase.getDatabase(context).saleDao()

    // The list starts empty, so the "no sales" text shows briefly until the first load finishes.
    var sales by remember { mutableStateOf<List<Sale>>(emptyList()) }

    // This local helper is shared by the initial load and the refresh after a void, and it
    // replaces the whole list in one assignment.
    suspend fun reloadSales() {
        sales = dao.getAllSales()
    }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        reloadSales()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        TextButton(onClick = onBack) {
            Text("← VOLVER A CAJA")
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "HISTORIAL DE VENTAS",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Las ventas anuladas permanecen registradas y no se suman a caja ni reportes.",
            style = MaterialTheme.typography.bodySmall
        )

        Spacer(modifier = Modifier.height(16.dp))

        if (sales.isEmpty()) {
            Text(text = "Aún no hay ventas registradas.")
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying items by sale id keeps each card's remembered state (expanded, loaded
                // items, open dialog) with the same sale when the list is replaced after a reload.
                items(items = sales, key = { it.id }) { sale ->
                    SaleHistoryCard(
                        sale = sale,
                        currentUserName = currentUserName,
                        canCancelPaidSale = canCancelPaidSale,
                        currentSessionOpenedAt = currentSessionOpenedAt,
                        onLoadItems = {
                            dao.getItemsForSale(sale.id)
                        },
                        onCancelSale = { reason, saleItems ->
                            val result = onCancelSale(sale, reason, saleItems)
                            if (result.first) {
                                // Only a successful void refreshes the list, which switches the
                                // card's status to ANULADA. The result is returned either way so
                                // the card can close its dialog or show the error.
                                reloadSales()
                            }
                            result
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun SaleHistoryCard(
    sale: Sale,
    currentUserName: String,
    canCancelPaidSale: Boolean,
    currentSessionOpenedAt: Long?,
    onLoadItems: suspend () -> List<SaleItem>,
    onCancelSale: suspend (String, List<SaleItem>) -> Pair<Boolean, String>
) {
    // Item loads and void calls launched from this scope are cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()

    // All card state is keyed on sale.id, so it resets if this slot shows a different sale. It is
    // kept when the same sale is re-read with a new status after a void.
    var expanded by remember(sale.id) { mutableStateOf(false) }
    var saleItems by remember(sale.id) { mutableStateOf<List<SaleItem>>(emptyList()) }
    var showCancelDialog by remember(sale.id) { mutableStateOf(false) }
    var cancelReason by remember(sale.id) { mutableStateOf("") }
    var errorMessage by remember(sale.id) { mutableStateOf("") }
    var isCancelling by remember(sale.id) { mutableStateOf(false) }

    // The status is compared case-insensitively, so "cancelled" and "CANCELLED" both count as
    // voided.
    val isCancelled = sale.status.equals("CANCELLED", ignoreCase = true)
    // Only sales made since the current session was opened can be cancelled here
    val saleBelongsToCurrentSession = currentSessionOpenedAt != null &&
        sale.dateTime >= currentSessionOpenedAt

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The first expansion fetches the items before opening, so the detail never
                // appears half-filled. If the sale has no items the list stays empty, and every
                // later expand fetches again. Once items exist, a tap only toggles the detail.
                if (!expanded && saleItems.isEmpty()) {
                    scope.launch {
                        saleItems = onLoadItems()
                        expanded = true
                    }
                } else {
                    expanded = !expanded
                }
            }
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = sale.foodTruck,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = cashCLP(sale.total),
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(6.dp))

            // padStart pads to at least three digits and never truncates: order 7 shows "Pedido
            // #007" and order 1234 shows "Pedido #1234".
            Text(text = "Pedido #${sale.orderNumber.toString().padStart(3, '0')}")
            Text(text = "Fecha: ${formatSaleDate(sale.dateTime)}")
            Text(text = "Pago: ${sale.paymentMethod}")

            // The customer name is checked only for null, while cancelledBy and the reason below
            // are also skipped when blank.
            sale.customerName?.let {
                Text(text = "Cliente: $it")
            }

            if (isCancelled) {
                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = "ANULADA",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold
                )

                sale.cancelledAt?.let { cancelledAt ->
                    Text(text = "Anulada: ${formatSaleDate(cancelledAt)}")
                }

                sale.cancelledBy
                    ?.takeIf { it.isNotBlank() }
                    ?.let { cancelledBy ->
                        Text(text = "Por: $cancelledBy")
                    }

                sale.cancellationReason
                    ?.takeIf { it.isNotBlank() }
                    ?.let { reason ->
                        Text(text = "Motivo: $reason")
                    }
            }

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = if (expanded) {
                    "▲ OCULTAR DETALLE"
                } else {
                    "▼ VER DETALLE"
                },
                fontWeight = FontWeight.Bold
            )

            if (expanded) {
                Spacer(modifier = Modifier.height(12.dp))

                Divider()

                Spacer(modifier = Modifier.height(10.dp))

                if (saleItems.isEmpty()) {
                    Text(text = "No hay productos registrados.")
                } else {
                    saleItems.forEach { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Each line's subtotal is quantity times unit price, so 3 at 1500
                            // gives cashCLP(4500). The TOTAL row below shows the stored sale.total
                            // and does not sum these lines.
                            Text(text = "${item.quantity}x ${item.productName}")

                            Text(
                                text = cashCLP(item.quantity * item.unitPrice)
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                Divider()

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "TOTAL",
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = cashCLP(sale.total),
                        fontWeight = FontWeight.Bold
                    )
                }

                // The button needs all three conditions: permission, not already voided, and a
                // sale time at or after the session opening. With currentSessionOpenedAt null the
                // last is false, so a permitted user sees the note instead.
                if (canCancelPaidSale && !isCancelled && saleBelongsToCurrentSession) {
                    Spacer(modifier = Modifier.height(12.dp))

                    Button(
                        onClick = {
                            scope.launch {
                                // Items are re-read before the dialog opens, so the list given to
                                // onCancelSale is current. The old error and reason are cleared so
                                // a reopened dialog starts fresh.
                                saleItems = onLoadItems()
                                errorMessage = ""
                                cancelReason = ""
                                showCancelDialog = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("ANULAR ESTA VENTA")
                    }
                } else if (canCancelPaidSale && !isCancelled && !saleBelongsToCurrentSession) {
                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = "La anulación desde caja está disponible solo para ventas del turno actual.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // The failure text from onCancelSale shows here in the expanded detail behind the
                // dialog. It stays until the dialog is reopened or a void succeeds.
                if (errorMessage.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = errorMessage,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }

    // The dialog is outside the Card, so taps on it do not reach the card's expand/collapse click
    // handler.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isCancelling) {
                    showCancelDialog = false
                }
            },
            title = {
                Text(
                    "ANULAR PEDIDO #${sale.orderNumber.toString().padStart(3, '0')}"
                )
            },
            text = {
                Column {
                    Text(
                        "La venta quedará registrada como ANULADA y dejará de sumar a caja/reportes. " +
                            "El número de pedido no se reutiliza. Si el pago fue con tarjeta, esta acción " +
                            "no realiza una devolución bancaria."
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    Text(
                        text = "Usuario: $currentUserName",
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    OutlinedTextField(
                        value = cancelReason,
                        onValueChange = {
                            cancelReason = it.take(180)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("Motivo de anulación")
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text
                        ),
                        minLines = 2
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = !isCancelling && cancelReason.trim().length >= 3,
                    onClick = {
                        isCancelling = true

                        scope.launch {
                            // isCancelling is set before the launch, so the confirm button
                            // disables at once and a double tap cannot start two voids. Confirm
                            // needs at least three characters after trimming: "  ab " trims to
                            // "ab", length 2, so it stays disabled. The untrimmed reason is what
                            // gets passed on.
                            val result = onCancelSale(
                                cancelReason,
                                saleItems
                            )

                            // isCancelling is reset before branching, so both buttons re-enable
                            // after a failure and the user can retry or go back.
                            isCancelling = false

                            // On success the screen wrapper has already reloaded the sales, so
                            // closing the dialog reveals the voided card. On failure the dialog
                            // stays open.
                            if (result.first) {
                                showCancelDialog = false
                                errorMessage = ""
                            } else {
                                errorMessage = result.second
                            }
                        }
                    }
                ) {
                    Text(
                        if (isCancelling) {
                            "ANULANDO…"
                        } else {
                            "CONFIRMAR ANULACIÓN"
                        }
                    )
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isCancelling,
                    onClick = {
                        showCancelDialog = false
                    }
                ) {
                    Text("VOLVER")
                }
            }
        )
    }
}

/**
 * A new formatter is built on each call, producing day/month/year with 24-hour time in the JVM's
 * default time zone. The card uses it for both the sale time and the void time.
 */
fun formatSaleDate(timestamp: Long): String {
    val formatter = SimpleDateFormat(
        "dd/MM/yyyy HH:mm",
        Locale("es", "CL")
    )
    return formatter.format(Date(timestamp))
}
