/*
 * Two stateless full-screen Compose views stop the cash workflow until the user acts. The first
 * shows a caller-supplied heading and detail with one required action, plus optional secondary and
 * exit buttons. The second lists the cashier's shift obligations and asks the user to accept or
 * leave. Every button only invokes a callback passed in, so navigation and any state change happen
 * in the caller. Both views share the same dark scrolling column and the same accent colour.
 */
package cl.torneren.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Generic blocking message: the user can only move on through the callbacks, and nothing here
 * remembers which button was pressed.
 */
@Composable
fun CashControlBlockingScreen(
    heading: String,
    detail: String,
    actionLabel: String,
    onAction: () -> Unit,
    onLogout: (() -> Unit)? = null,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null
) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF101820)).verticalScroll(rememberScrollState()).padding(26.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("LUXCENIT POS · CONTROL DE CAJA", color = Color(0xFFFFC857), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(25.dp))
        Text(heading, color = Color.White, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 33.sp)
        Spacer(Modifier.height(24.dp))
        Text(detail, color = Color.White, fontSize = 19.sp, lineHeight = 27.sp)
        Spacer(Modifier.height(30.dp))
        // heightIn sets only a minimum of 56 dp, so a long actionLabel can wrap and grow the
        // button instead of being clipped.
        Button(onClick = onAction, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
            Text(actionLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // The secondary button needs both values, so a label without a callback, or a callback
        // without a label, shows nothing.
        if (secondaryActionLabel != null && onSecondaryAction != null) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onSecondaryAction, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                Text(secondaryActionLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Left null by default, so the exit button appears only when the caller supplies a
        // handler.
        if (onLogout != null) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("SALIR DE LA CAJA") }
        }
    }
}

/**
 * Both callbacks are required, so this screen always shows exactly two buttons, and cashierName is
 * inserted as given.
 */
@Composable
fun CashResponsibilitiesScreen(cashierName: String, onAccept: () -> Unit, onLogout: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF101820)).verticalScroll(rememberScrollState()).padding(25.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start
    ) {
        Text("OBLIGACIONES DE CAJA", color = Color(0xFFFFC857), fontSize = 27.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(10.dp))
        Text("Turno de $cashierName", color = Color.White, fontSize = 18.sp)
        Spacer(Modifier.height(18.dp))
        // The six fixed obligations render in list order, each with 7 dp of vertical padding.
        listOf(
            "1. Ingresa tu PIN personal. No lo compartas.",
            "2. Declara el efectivo inicial real y confirma la apertura en Cloud.",
            "3. Registra cada venta con el medio de pago correcto.",
            "4. Al terminar, cuenta todo el efectivo y realiza el cierre obligatorio.",
            "5. Si hay diferencias, registra una explicación verdadera.",
            "6. Verifica que el cierre aparezca CONFIRMADO en Cloud."
        ).forEach { Text(it, modifier = Modifier.padding(vertical = 7.dp), color = Color.White, fontSize = 17.sp, lineHeight = 24.sp) }
        Spacer(Modifier.height(18.dp))
        // This line only states the rule; nothing in this screen checks connectivity or whether an
        // opening was confirmed.
        Text("Sin apertura confirmada o sin Internet, las ventas permanecerán bloqueadas.", color = Color(0xFFFFC857), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp)) { Text("ME COMPROMETO A HACERLO") }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("SALIR DE LA CAJA") }
    }
}
