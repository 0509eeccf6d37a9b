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
     * Every value here reads only string literals, fixed sizes and shared colors, and captures no
     * local state. So one instance per val serves every caller and stays the same object across
     * recompositions. Adding a captured parameter would turn it into an ordinary lambda built at
     * the call site.
     */
    object MainActivityKt {
        /**
         * No receiver, and bold to set it apart from the plain button texts.
         */
        internal val `lambda$589550177`: @Composable () -> Unit = {
            Text(
                text = "Nueva versión disponible",
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * The receiver type is part of each val's type. A RowScope.() -> Unit value fits only
         * where a RowScope content lambda is expected, and changing the receiver makes every
         * existing use fail to compile.
         */
        internal val `lambda$1135841739`: @Composable RowScope.() -> Unit = {
            Text(text = "MÁS TARDE")
        }

        internal val `lambda$1865322075`: @Composable RowScope.() -> Unit = {
            Text(text = "← VOLVER A CAJA")
        }

        internal val `lambda$660447685`: @Composable RowScope.() -> Unit = {
            Text(text = "FUNCIONES · TICKETS · CAJA · RELOJ")
        }

        internal val `lambda$895153175`: @Composable RowScope.() -> Unit = {
            Text(text = "ABRIR AJUSTES DE FECHA Y HORA")
        }

        internal val `lambda$1144481490`: @Composable RowScope.() -> Unit = {
            Text(text = "REVERIFICAR FECHA Y HORA")
        }

        /**
         * Same text as 145 but with a different color: gold here, default color at 145. The two
         * are not interchangeable.
         */
        internal val `lambda$908457805`: @Composable RowScope.() -> Unit = {
            Text(
                text = "CERRAR TURNO",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        internal val `lambda$_736308544`: @Composable RowScope.() -> Unit = {
            Text(
                text = "SOLICITAR SOPORTE REMOTO",
                color = tornerenGold,
            )
        }

        /**
         * Gold and bold, matching the emphasis of 51.
         */
        internal val `lambda$_682892439`: @Composable RowScope.() -> Unit = {
            Text(
                text = "HISTORIAL DE VENTAS",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Plain () -> Unit with no receiver, so it fits label or placeholder slots rather than row
         * content.
         */
        internal val `lambda$1460755818`: @Composable () -> Unit = {
            Text(text = "Escanea o escribe el código")
        }

        internal val `lambda$357451504`: @Composable RowScope.() -> Unit = {
            Text(text = "AGREGAR")
        }

        internal val `lambda$_882128466`: @Composable RowScope.() -> Unit = {
            Text(text = "CÁMARA")
        }

        /**
         * Dialog-style titles in this object (86, 103, 129) share gold bold styling, and 129 keeps
         * that styling.
         */
        internal val `lambda$1331424229`: @Composable () -> Unit = {
            Text(
                text = "Seleccionar medio de pago",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Draws nothing. Passing it fills a slot that requires a composable without showing any
         * content there.
         */
        internal val `lambda$_562651543`: @Composable () -> Unit = {}

        internal val `lambda$_299989110`: @Composable RowScope.() -> Unit = {
            Text(
                text = "CANCELAR",
                color = tornerenGold,
            )
        }

        internal val `lambda$521936772`: @Composable () -> Unit = {
            Text(
                text = "Pago en efectivo",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        internal val `lambda$497136211`: @Composable () -> Unit = {
            Text(text = "Dinero recibido")
        }

        internal val `lambda$1204834328`: @Composable RowScope.() -> Unit = {
            Text(
                text = "CONFIRMAR",
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * The text matches the CANCELAR values at 96, 300 and the others, but the styles differ:
         * white here, gold at 96, default color at 300. They are not interchangeable.
         */
        internal val `lambda$_1109476567`: @Composable RowScope.() -> Unit = {
            Text(
                text = "CANCELAR",
                color = tornerenWhite,
            )
        }

        internal val `lambda$_287550685`: @Composable () -> Unit = {
            Text(
                text = "CIERRE DE TURNO",
                color = tornerenGold,
                fontWeight = FontWeight.Bold,
            )
        }

        internal val `lambda$_312351246`: @Composable () -> Unit = {
            Text(text = "Efectivo contado")
        }

        /**
         * The label says the reason is required, but nothing in this lambda enforces that.
         */
        internal val `lambda$_940557065`: @Composable () -> Unit = {
            Text(text = "Motivo de diferencia (obligatorio)")
        }

        internal val `lambda$395346871`: @Composable RowScope.() -> Unit = {
            Text(
                text = "CERRAR TURNO",
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Same text and style as the value at 122. The two remain separate instances.
         */
        internal val `lambda$_1918964024`: @Composable RowScope.() -> Unit = {
            Text(
                text = "CANCELAR",
                color = tornerenWhite,
            )
        }

        /**
         * The glyph is the Unicode minus sign, not an ASCII hyphen. Retyping it as "-" changes
         * what is drawn next to the "+" at 168.
         */
        internal val `lambda$393268142`: @Composable RowScope.() -> Unit = {
            Text(
                text = "−",
                color = tornerenGold,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Same size and weight as the minus at 159, so the pair renders with a matching style.
         */
        internal val `lambda$1782828325`: @Composable RowScope.() -> Unit = {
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
        internal val `lambda$2144970696`: @Composable () -> Unit = {
            Text(
                text = "PIN de acceso",
                color = Color(0xFF8FA1B9),
            )
        }

        internal val `lambda$509922846`: @Composable RowScope.() -> Unit = {
            Text(text = "MARCAR ENTRADA / SALIDA")
        }

        internal val `lambda$_1618813620`: @Composable RowScope.() -> Unit = {
            Text(text = "POLÍTICA DE PRIVACIDAD")
        }

        internal val `lambda$1931465456`: @Composable RowScope.() -> Unit = {
            Text(text = "← VOLVER AL PANEL")
        }

        internal val `lambda$1445714419`: @Composable RowScope.() -> Unit = {
            Text(text = "CERRAR SESIÓN")
        }

        internal val `lambda$1072567853`: @Composable RowScope.() -> Unit = {
            Text(text = "HISTORIAL DE MOVIMIENTOS")
        }

        internal val `lambda$1879508221`: @Composable RowScope.() -> Unit = {
            Text(text = "+ ENTRADA")
        }

        internal val `lambda$_2040319489`: @Composable RowScope.() -> Unit = {
            Text(text = "AJUSTAR")
        }

        internal val `lambda$1403926896`: @Composable RowScope.() -> Unit = {
            Text(text = "ACTUALIZAR REPORTE")
        }

        internal val `lambda$2038225905`: @Composable RowScope.() -> Unit = {
            Text(text = "ACTUALIZAR HISTORIAL")
        }

        /**
         * ColumnScope receiver, so this fits where column content is expected. The 16.dp padding
         * sits on the Text itself, not on a wrapping container.
         */
        internal val `lambda$2145895924`: @Composable ColumnScope.() -> Unit = {
            Text(
                text = "Aún no hay turnos registrados.",
                modifier = Modifier.padding(16.dp),
                color = tornerenMuted,
            )
        }

        internal val `lambda$_864458333`: @Composable RowScope.() -> Unit = {
            Text(text = "REIMPRIMIR VOUCHER DE CIERRE")
        }

        internal val `lambda$_811754610`: @Composable RowScope.() -> Unit = {
            Text(text = "+ CATEGORÍA")
        }

        internal val `lambda$_1417509705`: @Composable RowScope.() -> Unit = {
            Text(text = "+ PRODUCTO")
        }

        internal val `lambda$_1319502416`: @Composable RowScope.() -> Unit = {
            Text(text = "IMPORTAR CATÁLOGO DESDE EXCEL")
        }

        internal val `lambda$_279363815`: @Composable RowScope.() -> Unit = {
            Text(text = "IMPORTAR CSV DE OTRA PLATAFORMA")
        }

        internal val `lambda$1372149414`: @Composable RowScope.() -> Unit = {
            Text(text = "EDITAR")
        }

        internal val `lambda$65199544`: @Composable RowScope.() -> Unit = {
            Text(text = "VOLVER")
        }

        internal val `lambda$_177455601`: @Composable RowScope.() -> Unit = {
            Text(text = "+ CREAR PERFIL")
        }

        internal val `lambda$_1417035571`: @Composable RowScope.() -> Unit = {
            Text(text = "↻ SINCRONIZAR")
        }

        /**
         * The inner Column groups both texts so the 12.dp padding applies to them as one block,
         * with the 4.dp spacer between them. Without it, each child would be placed directly in
         * the caller's column with no shared padding.
         */
        internal val `lambda$_880473354`: @Composable ColumnScope.() -> Unit = {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = "Aún no hay perfiles Cloud",
                    color = tornerenWhite,
                    fontWeight = FontWeight.Bold,
                )
                // A fixed 4.dp gap between the title and the explanation. Removing it leaves the
                // two texts touching.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Si es la primera configuración del negocio, crea primero un Administrador. Después podrás agregar cajeros y supervisores.",
                    color = tornerenMuted,
                    fontSize = 12.sp,
                )
            }
        }

        internal val `lambda$_262881894`: @Composable RowScope.() -> Unit = {
            Text(text = "EDITAR")
        }

        internal val `lambda$2124539665`: @Composable RowScope.() -> Unit = {
            Text(text = "ELIMINAR")
        }

        internal val `lambda$_685203407`: @Composable RowScope.() -> Unit = {
            Text(text = "VOLVER")
        }

        internal val `lambda$_50904398`: @Composable RowScope.() -> Unit = {
            Text(text = "VOLVER")
        }

        internal val `lambda$1707324432`: @Composable RowScope.() -> Unit = {
            Text(text = "REEMPLAZAR CATÁLOGO")
        }

        internal val `lambda$1462416735`: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        /**
         * The plain () -> Unit type separates these title values from the RowScope button texts
         * that carry the same words, such as 296.
         */
        internal val `lambda$_1223641820`: @Composable () -> Unit = {
            Text(text = "IMPORTAR CATÁLOGO")
        }

        internal val `lambda$_1448115207`: @Composable RowScope.() -> Unit = {
            Text(text = "GUARDAR")
        }

        internal val `lambda$_581210744`: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val `lambda$_608137203`: @Composable () -> Unit = {
            Text(text = "EDITAR PRODUCTO")
        }

        internal val `lambda$1322390686`: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

        internal val `lambda$1341972885`: @Composable () -> Unit = {
            Text(text = "Precio")
        }

        internal val `lambda$431093142`: @Composable () -> Unit = {
            Text(text = "Código de barras (opcional)")
        }

        internal val `lambda$_79884298`: @Composable RowScope.() -> Unit = {
            Text(text = "ESCANEAR CÓDIGO DE BARRAS")
        }

        internal val `lambda$_1618954664`: @Composable RowScope.() -> Unit = {
            Text(text = "CREAR")
        }

        internal val `lambda$_752050201`: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val `lambda$_778976660`: @Composable () -> Unit = {
            Text(text = "NUEVA CATEGORÍA")
        }

        internal val `lambda$1876670471`: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

        internal val `lambda$_1789794121`: @Composable RowScope.() -> Unit = {
            Text(text = "CREAR")
        }

        internal val `lambda$_922889658`: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val `lambda$_949816117`: @Composable () -> Unit = {
            Text(text = "NUEVO PRODUCTO")
        }

        internal val `lambda$980711772`: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

        internal val `lambda$1000293971`: @Composable () -> Unit = {
            Text(text = "Precio")
        }

        internal val `lambda$89414228`: @Composable () -> Unit = {
            Text(text = "Código de barras (opcional)")
        }

        internal val `lambda$_421563212`: @Composable RowScope.() -> Unit = {
            Text(text = "ESCANEAR CÓDIGO DE BARRAS")
        }

        internal val `lambda$_1093729115`: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        /**
         * Same text as 320, 348 and 364. Each remains its own instance.
         */
        internal val `lambda$809872315`: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

        internal val `lambda$_2131473035`: @Composable RowScope.() -> Unit = {
            Text(text = "ELIMINAR")
        }

        internal val `lambda$_1264568572`: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val `lambda$_1291495031`: @Composable () -> Unit = {
            Text(text = "ELIMINAR PERFIL")
        }

        internal val `lambda$1992654804`: @Composable RowScope.() -> Unit = {
            Text(text = "GUARDAR")
        }

        internal val `lambda$_1435408029`: @Composable RowScope.() -> Unit = {
            Text(text = "CANCELAR")
        }

        internal val `lambda$487775600`: @Composable () -> Unit = {
            Text(text = "Nota / motivo")
        }

        internal val `lambda$494084032`: @Composable RowScope.() -> Unit = {
            Text(text = "CERRAR")
        }

        internal val `lambda$_1633173945`: @Composable () -> Unit = {
            Text(text = "MOVIMIENTOS DE STOCK")
        }

        internal val `lambda$323244575`: @Composable RowScope.() -> Unit = {
            Text(text = "CERRAR")
        }

        internal val `lambda$1723044549`: @Composable RowScope.() -> Unit = {
            Text(text = "COPIAR")
        }

        internal val `lambda$_956528580`: @Composable RowScope.() -> Unit = {
            Text(text = "BORRAR")
        }

        internal val `lambda$_1804013402`: @Composable () -> Unit = {
            Text(text = "REGISTRO DE IMPRESORA")
        }

        internal val `lambda$204375946`: @Composable () -> Unit = {
            Text(text = "IP de la impresora")
        }

        /**
         * This is display text only. It puts no address into any field, so the value a user types
         * stays independent of it.
         */
        internal val `lambda$327279883`: @Composable () -> Unit = {
            Text(text = "192.168.1.50")
        }

        internal val `lambda$_612881933`: @Composable () -> Unit = {
            Text(text = "Puerto")
        }

        /**
         * This is display text only, and no port value is set by it.
         */
        internal val `lambda$1533684532`: @Composable () -> Unit = {
            Text(text = "9100")
        }

        internal val `lambda$_165595675`: @Composable () -> Unit = {
            Text(text = "Efectivo inicial")
        }

        internal val `lambda$_742748593`: @Composable RowScope.() -> Unit = {
            Text(
                text = "ABRIR CAJA",
                fontWeight = FontWeight.Bold,
            )
        }

        internal val `lambda$368687458`: @Composable RowScope.() -> Unit = {
            Text(
                text = "CERRAR SESIÓN",
                color = tornerenWhite,
            )
        }
    }
}
