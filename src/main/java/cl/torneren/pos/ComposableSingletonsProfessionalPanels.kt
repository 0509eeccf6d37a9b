/*
 * Holds fixed Spanish captions as top-level composable lambdas; each is created once and reused as
 * the same instance wherever a button content or label slot receives it.
 */
package cl.torneren.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas typed RowScope.() -> Unit can only be passed where the caller supplies a RowScope
 * receiver, such as the content slot of a Material3 Button, TextButton or OutlinedButton; the Text
 * inside uses nothing from that scope.
 */
internal val volverTextButton: @Composable RowScope.() -> Unit =
    { Text("VOLVER") }

internal val authorizeLocalNetworkTextButton: @Composable RowScope.() -> Unit =
    { Text("AUTORIZAR RED LOCAL") }

internal val openButton: @Composable RowScope.() -> Unit =
    { Text("ABRIR") }

/**
 * Plain () -> Unit lambdas like this one fit slots that provide no receiver, such as a text field
 * label.
 */
internal val clientNameLabel: @Composable () -> Unit =
    { Text("Nombre o referencia del cliente") }

internal val resumeButton: @Composable RowScope.() -> Unit =
    { Text("RETOMAR") }

internal val cancelTicketTextButton: @Composable RowScope.() -> Unit =
    { Text("CANCELAR TICKET") }

internal val cancelTicketMessage: @Composable () -> Unit =
    { Text("Se eliminará el pedido en espera. No hay un pago asociado.") }

/**
 * Shows the same caption as cancelTicketTextButton but is a separate value, so editing one text
 * leaves the other unchanged; the VOLVER and REINTENTAR values repeat in the same way.
 */
internal val cancelTicketTextButton2: @Composable RowScope.() -> Unit =
    { Text("CANCELAR TICKET") }

internal val backTextButton: @Composable RowScope.() -> Unit =
    { Text("VOLVER") }

internal val entryLabel: @Composable () -> Unit =
    { Text("Entrada") }

internal val exitLabel: @Composable () -> Unit =
    { Text("Salida") }

internal val amountLabel: @Composable () -> Unit =
    { Text("Monto en pesos") }

internal val reasonLabel: @Composable () -> Unit =
    { Text("Motivo") }

internal val registerMovementButton: @Composable RowScope.() -> Unit =
    { Text("REGISTRAR MOVIMIENTO") }

internal val backTextButton2: @Composable RowScope.() -> Unit =
    { Text("VOLVER") }

internal val employeePinLabel: @Composable () -> Unit =
    { Text("PIN del empleado") }

internal val entryButton: @Composable RowScope.() -> Unit =
    { Text("ENTRADA") }

internal val exitOutlinedButton: @Composable RowScope.() -> Unit =
    { Text("SALIDA") }

internal val kitchenNameLabel: @Composable () -> Unit =
    { Text("Nombre: Cocina, Jugos…") }

internal val printerAddressLabel: @Composable () -> Unit =
    { Text("IP o nombre de impresora Wi-Fi") }

internal val portLabel: @Composable () -> Unit =
    { Text("Puerto") }

internal val useNetworkPrinterOutlinedButton: @Composable RowScope.() -> Unit =
    { Text("USAR IMPRESORA DE RED") }

internal val saveGroupButton: @Composable RowScope.() -> Unit =
    { Text("GUARDAR GRUPO") }

internal val cancelEditTextButton: @Composable RowScope.() -> Unit =
    { Text("CANCELAR EDICIÓN") }

internal val editTextButton: @Composable RowScope.() -> Unit =
    { Text("EDITAR") }

internal val deleteTextButton: @Composable RowScope.() -> Unit =
    { Text("ELIMINAR") }

internal val printTestOutlinedButton: @Composable RowScope.() -> Unit =
    { Text("IMPRIMIR PRUEBA") }

internal val retryTextButton: @Composable RowScope.() -> Unit =
    { Text("REINTENTAR") }

internal val retryQuestionLabel: @Composable () -> Unit =
    { Text("¿Reintentar comanda?") }

/**
 * The warning is a single long literal, and Text wraps it onto several lines by default when its
 * slot is narrow.
 */
internal val retryWarningLabel: @Composable () -> Unit =
    { Text("Revisa la impresora: un envío interrumpido puede haberse impreso parcialmente. Reintentar podría duplicarlo.") }

internal val retryTextButton2: @Composable RowScope.() -> Unit =
    { Text("REINTENTAR") }

internal val backTextButton3: @Composable RowScope.() -> Unit =
    { Text("VOLVER") }
