/*
 * Holds fixed pieces of Compose UI as lambda values stored once in a nested object, so callers can
 * pass them as slot content instead of writing new lambdas inline. Most are single Text calls with
 * Spanish wording. Each value is a val on an object, so it is built once when the object is first
 * used and every caller gets that same function instance across recompositions. No lambda takes
 * parameters or reads mutable state; the only outside names they use are the tornerenGold,
 * tornerenWhite and tornerenMuted colors. The receiver type decides which slots accept a value:
 * RowScope for button content, ColumnScope for column content, and none for titles, labels and
 * placeholders.
 */
package cl.torneren.pos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ComposableSingletons — contenidos composables sin capturas (textos de botones,
 * títulos y etiquetas) compartidos por las pantallas de MainActivity.
 */
internal object ComposableSingletons {
    /**
     * Every member is a read-only val, so no screen can swap a lambda at runtime. Values that show
     * the same words are kept as separate properties, so changing one screen's wording or style
     * here leaves the others unchanged.
     */
    object MainActivityKt {
        /**
         * Without a receiver it fits title slots typed as plain composable functions, not RowScope
         * button content. Bold is its only styling, so the color stays at Text's default.
         */
        internal val newVersionTitle: @Composable () -> Unit = {
            Text(
                text = "Nueva versión disponible",
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * The body never uses the RowScope receiver. The receiver only makes the value match
         * Material 3 button content parameters, which are typed RowScope.() -> Unit.
         */
        internal val laterTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "MÁS TARDE")
        }

        /**
         * The arrow is part of the string, so it takes the text's font and color rather than being
         * a separate icon.
         */
        internal val backToTillButton: @Composable RowScope.() -> Unit = {
            Text(text = "← VOLVER A CAJA")
        }

        /**
         * The middle dots are literal characters in one string, so the whole label is a single
         * Text and wraps as one unit when space is short.
         */
        internal val professionalFunctionsButton: @Composable RowScope.() -> Unit = {
            Text(text = "FUNCIONES · TICKETS · CAJA · RELOJ")
        }

        /**
         * Plain default-styled text. The action it labels comes from the click handler the caller
         * attaches, not from this value.
         */
        internal val openDateTimeSettingsButton: @Composable RowScope.() -> Unit = {
            Text(text = "ABRIR AJUSTES DE FECHA Y HORA")
        }

        /**
         * Same default styling as openDateTimeSettingsButton; only the wording differs.
         */
        internal val recheckDateTimeButton: @Composable RowScope.() -> Unit = {
            Text(text = "REVERIFICAR FECHA Y HORA")
        }

        /**
         * Same text as confirmCloseShiftButton but with a different color: gold here, default color
         * there. The two are not interchangeable.
         */
        internal val closeShiftButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "CERRAR TURNO",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Gold but not bold, unlike closeShiftButton and salesHistoryButton, so it is the lightest
         * of the gold button texts.
         */
        internal val requestRemoteSupportButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "SOLICITAR SOPORTE REMOTO",
                color = tornerenGold,
            )
        }

        /**
         * Gold and bold, matching the emphasis of closeShiftButton.
         */
        internal val salesHistoryButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "HISTORIAL DE VENTAS",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * No receiver, so it matches a plain composable label slot rather than button content.
         */
        internal val barcodeInputLabel: @Composable () -> Unit = {
            Text(text = "Escanea o escribe el código")
        }

        /**
         * It sets no color, size or weight, so the enclosing button's content color and typography
         * apply.
         */
        internal val addBarcodeButton: @Composable RowScope.() -> Unit = {
            Text(text = "AGREGAR")
        }

        /**
         * Default styling, the same as addBarcodeButton, which keeps the two labels visually
         * equal.
         */
        internal val cameraButton: @Composable RowScope.() -> Unit = {
            Text(text = "CÁMARA")
        }

        /**
         * Dialog-style titles in this object (paymentMethodTitle, cashPaymentTitle, closeShiftTitle)
         * share gold bold styling, and closeShiftTitle keeps that styling.
         */
        internal val paymentMethodTitle: @Composable () -> Unit = {
            Text(
                text = "Seleccionar medio de pago",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Emits nothing when called. Because it is a non-null shared lambda, it can fill a slot
         * that requires content while drawing nothing, and the same instance is reused on every
         * call.
         */
        internal val emptySlot: @Composable () -> Unit = {}

        /**
         * Reusing this value in another dialog would carry its gold color there as well.
         */
        internal val cancelPaymentMethodTextButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "CANCELAR",
                color = tornerenGold,
            )
        }

        /**
         * tornerenGold is read each time this lambda composes, so the title follows whatever that
         * shared value holds.
         */
        internal val cashPaymentTitle: @Composable () -> Unit = {
            Text(
                text = "Pago en efectivo",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Label only. Nothing here reads or parses the amount typed into the field.
         */
        internal val cashReceivedLabel: @Composable () -> Unit = {
            Text(text = "Dinero recibido")
        }

        /**
         * Bold with no color argument, the same pairing as openCashButton, so both confirm-style
         * actions look alike.
         */
        internal val confirmCashPaymentButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "CONFIRMAR",
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * The text matches cancelPaymentMethodTextButton, cancelImportTextButton and the other
         * CANCELAR values, but the styles differ: white here, gold in cancelPaymentMethodTextButton,
         * default color in cancelImportTextButton. They are not interchangeable.
         */
        internal val cancelCashPaymentTextButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "CANCELAR",
                color = tornerenWhite,
            )
        }

        /**
         * Its text is fully uppercase, while paymentMethodTitle and cashPaymentTitle use sentence
         * case.
         */
        internal val closeShiftTitle: @Composable () -> Unit = {
            Text(
                text = "CIERRE DE TURNO",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Plain label with default styling.
         */
        internal val countedCashLabel: @Composable () -> Unit = {
            Text(text = "Efectivo contado")
        }

        /**
         * The word obligatorio is display text only; nothing in this value makes the field
         * required.
         */
        internal val differenceReasonLabel: @Composable () -> Unit = {
            Text(text = "Motivo de diferencia (obligatorio)")
        }

        /**
         * With no color argument, the enclosing button's content color shows through the bold
         * text.
         */
        internal val confirmCloseShiftButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "CERRAR TURNO",
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Same text and style as cancelCashPaymentTextButton. The two remain separate instances.
         */
        internal val cancelCloseShiftTextButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "CANCELAR",
                color = tornerenWhite,
            )
        }

        /**
         * The glyph is the Unicode minus sign, not an ASCII hyphen. Retyping it as "-" changes
         * what is drawn next to plusButton's "+".
         */
        internal val minusButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "−",
                color = tornerenGold,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Same size and weight as minusButton, so the pair renders with a matching style.
         */
        internal val plusButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "+",
                color = tornerenGold,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * This uses a literal color instead of one of the shared torneren colors, so theme changes
         * to those colors do not reach this label.
         */
        internal val accessPinLabel: @Composable () -> Unit = {
            Text(
                text = "PIN de acceso",
                color = Color(0xFF8FA1B9),
            )
        }

        /**
         * The slash sits inside one string, so a single button text names both the entry and exit
         * action.
         */
        internal val timeClockButton: @Composable RowScope.() -> Unit = {
            Text(text = "MARCAR ENTRADA / SALIDA")
        }

        internal val privacyPolicyButton: @Composable RowScope.() -> Unit = {
            Text(text = "POLÍTICA DE PRIVACIDAD")
        }

        /**
         * A leading arrow in the string, as in backToTillButton, but the destination named
         * differs.
         */
        internal val backToPanelTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "← VOLVER AL PANEL")
        }

        /**
         * Default color, while tillLogoutButton shows the same words in tornerenWhite.
         */
        internal val adminLogoutButton: @Composable RowScope.() -> Unit = {
            Text(text = "CERRAR SESIÓN")
        }

        internal val stockMovementsButton: @Composable RowScope.() -> Unit = {
            Text(text = "HISTORIAL DE MOVIMIENTOS")
        }

        /**
         * The plus here is an ASCII character inside the string, not a separate glyph like
         * plusButton.
         */
        internal val stockEntryButton: @Composable RowScope.() -> Unit = {
            Text(text = "+ ENTRADA")
        }

        internal val stockAdjustButton: @Composable RowScope.() -> Unit = {
            Text(text = "AJUSTAR")
        }

        internal val refreshReportButton: @Composable RowScope.() -> Unit = {
            Text(text = "ACTUALIZAR REPORTE")
        }

        internal val refreshShiftHistoryButton: @Composable RowScope.() -> Unit = {
            Text(text = "ACTUALIZAR HISTORIAL")
        }

        /**
         * The 16dp padding is on the Text's own modifier, so it spaces only this message.
         * tornerenMuted sets it apart from regular text.
         */
        internal val noShiftsMessage: @Composable ColumnScope.() -> Unit = {
            Text(
                text = "Aún no hay turnos registrados.",
                modifier = Modifier.padding(16.dp),
                color = tornerenMuted,
            )
        }

        internal val reprintClosureVoucherButton: @Composable RowScope.() -> Unit = {
            Text(text = "REIMPRIMIR VOUCHER DE CIERRE")
        }

        /**
         * Same leading plus pattern as addProductButton and createProfileButton; only the noun
         * changes.
         */
        internal val addCategoryButton: @Composable RowScope.() -> Unit = {
            Text(text = "+ CATEGORÍA")
        }

        internal val addProductButton: @Composable RowScope.() -> Unit = {
            Text(text = "+ PRODUCTO")
        }

        internal val importExcelButton: @Composable RowScope.() -> Unit = {
            Text(text = "IMPORTAR CATÁLOGO DESDE EXCEL")
        }

        internal val importCsvButton: @Composable RowScope.() -> Unit = {
            Text(text = "IMPORTAR CSV DE OTRA PLATAFORMA")
        }

        internal val editProductButton: @Composable RowScope.() -> Unit = {
            Text(text = "EDITAR")
        }

        internal val catalogBackButton: @Composable RowScope.() -> Unit = {
            Text(text = "VOLVER")
        }

        internal val createProfileButton: @Composable RowScope.() -> Unit = {
            Text(text = "+ CREAR PERFIL")
        }

        /**
         * The circular arrow is a literal character in the string and renders in the text's font.
         */
        internal val syncStaffButton: @Composable RowScope.() -> Unit = {
            Text(text = "↻ SINCRONIZAR")
        }

        /**
         * The ColumnScope receiver is unused; the value wraps its own Column with 12dp padding, so
         * its two texts stack inside that padding whatever the outer layout is.
         */
        internal val noCloudProfilesCard: @Composable ColumnScope.() -> Unit = {
            Column(modifier = Modifier.padding(12.dp)) {
                // White bold headline, which is the strongest emphasis inside this card.
                Text(
                    text = "Aún no hay perfiles Cloud",
                    color = tornerenWhite,
                    fontWeight = FontWeight.Bold,
                )
                // The 4dp gap keeps the headline and the explanation apart; without it they would
                // sit flush.
                Spacer(modifier = Modifier.height(4.dp))
                // At 12sp and muted, this long explanation reads as secondary to the headline and
                // wraps over several lines.
                Text(
                    text = "Si es la primera configuración del negocio, crea primero un Administrador. Después podrás agregar cajeros y supervisores.",
                    color = tornerenMuted,
                    fontSize = 12.sp,
                )
            }
        }

        /**
         * Same words as editProductButton, kept as a separate value.
         */
        internal val editProfileButton: @Composable RowScope.() -> Unit = {
            Text(text = "EDITAR")
        }

        internal val deleteProfileButton: @Composable RowScope.() -> Unit = {
            Text(text = "ELIMINAR")
        }

        internal val cloudBackButton: @Composable RowScope.() -> Unit = {
            Text(text = "VOLVER")
        }

        /**
         * This is one of three values with the text VOLVER, along with catalogBackButton and
         * cloudBackButton, each with default styling.
         */
        internal val backButton: @Composable RowScope.() -> Unit = {
            Text(text = "VOLVER")
        }

        internal val replaceCatalogButton: @Composable RowScope.() -> Unit = {
            Text(text = "REEMPLAZAR CATÁLOGO")
        }

        /**
         * Default color, unlike the gold and white CANCELAR values elsewhere in this object.
         */
        internal val cancelImportTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        /**
         * The plain () -> Unit type separates these title values from the RowScope button texts
         * that carry the same words, such as importExcelButton.
         */
        internal val importCatalogTitle: @Composable () -> Unit = {
            Text(text = "IMPORTAR CATÁLOGO")
        }

        /**
         * Same text and default style as saveButton, kept as a separate value.
         */
        internal val saveProductButton: @Composable RowScope.() -> Unit = {
            Text(text = "GUARDAR")
        }

        internal val cancelEditProductTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val editProductTitle: @Composable () -> Unit = {
            Text(text = "EDITAR PRODUCTO")
        }

        internal val editProductNameLabel: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

        internal val editProductPriceLabel: @Composable () -> Unit = {
            Text(text = "Precio")
        }

        /**
         * The word opcional is display text only; nothing here allows or rejects an empty field.
         */
        internal val editProductBarcodeLabel: @Composable () -> Unit = {
            Text(text = "Código de barras (opcional)")
        }

        /**
         * Same text as newProductScanButton, kept as a separate value.
         */
        internal val editProductScanButton: @Composable RowScope.() -> Unit = {
            Text(text = "ESCANEAR CÓDIGO DE BARRAS")
        }

        internal val createCategoryButton: @Composable RowScope.() -> Unit = {
            Text(text = "CREAR")
        }

        internal val cancelCategoryTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val newCategoryTitle: @Composable () -> Unit = {
            Text(text = "NUEVA CATEGORÍA")
        }

        internal val categoryNameLabel: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

        internal val createProductButton: @Composable RowScope.() -> Unit = {
            Text(text = "CREAR")
        }

        internal val cancelNewProductTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val newProductTitle: @Composable () -> Unit = {
            Text(text = "NUEVO PRODUCTO")
        }

        internal val newProductNameLabel: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

        internal val newProductPriceLabel: @Composable () -> Unit = {
            Text(text = "Precio")
        }

        /**
         * Same text as editProductBarcodeLabel.
         */
        internal val newProductBarcodeLabel: @Composable () -> Unit = {
            Text(text = "Código de barras (opcional)")
        }

        internal val newProductScanButton: @Composable RowScope.() -> Unit = {
            Text(text = "ESCANEAR CÓDIGO DE BARRAS")
        }

        internal val cancelButton: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        /**
         * Same text as editProductNameLabel, categoryNameLabel and newProductNameLabel. Each remains
         * its own instance.
         */
        internal val profileNameLabel: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

        /**
         * Same words as deleteProfileButton, kept separate so the confirm step can change alone.
         */
        internal val confirmDeleteProfileButton: @Composable RowScope.() -> Unit = {
            Text(text = "ELIMINAR")
        }

        internal val cancelDeleteProfileTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val deleteProfileTitle: @Composable () -> Unit = {
            Text(text = "ELIMINAR PERFIL")
        }

        internal val saveButton: @Composable RowScope.() -> Unit = {
            Text(text = "GUARDAR")
        }

        internal val cancelTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        /**
         * Plain label; the note's content is handled by the caller.
         */
        internal val stockNoteLabel: @Composable () -> Unit = {
            Text(text = "Nota / motivo")
        }

        /**
         * Same CERRAR text as closeLogTextButton, kept as a separate value.
         */
        internal val closeMovementsTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "CERRAR")
        }

        internal val stockMovementsTitle: @Composable () -> Unit = {
            Text(text = "MOVIMIENTOS DE STOCK")
        }

        internal val closeLogTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "CERRAR")
        }

        internal val copyLogTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "COPIAR")
        }

        internal val clearLogTextButton: @Composable RowScope.() -> Unit = {
            Text(text = "BORRAR")
        }

        internal val printerLogTitle: @Composable () -> Unit = {
            Text(text = "REGISTRO DE IMPRESORA")
        }

        internal val printerIpLabel: @Composable () -> Unit = {
            Text(text = "IP de la impresora")
        }

        /**
         * Display text only; no value is read back from this placeholder.
         */
        internal val printerIpPlaceholder: @Composable () -> Unit = {
            Text(text = "192.168.1.50")
        }

        internal val printerPortLabel: @Composable () -> Unit = {
            Text(text = "Puerto")
        }

        /**
         * Display text only, like printerIpPlaceholder; the real port comes from what the user
         * types.
         */
        internal val printerPortPlaceholder: @Composable () -> Unit = {
            Text(text = "9100")
        }

        internal val openingCashLabel: @Composable () -> Unit = {
            Text(text = "Efectivo inicial")
        }

        /**
         * Bold with default color, matching confirmCashPaymentButton.
         */
        internal val openCashButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "ABRIR CAJA",
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * White, while adminLogoutButton shows the same words in the default color.
         */
        internal val tillLogoutButton: @Composable RowScope.() -> Unit = {
            Text(
                text = "CERRAR SESIÓN",
                color = tornerenWhite,
            )
        }
    }
}
