package cl.torneren.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.torneren.pos.data.TornerenDatabase
import cl.torneren.pos.model.CashSession
import cl.torneren.pos.model.User
import kotlinx.coroutines.launch

/** The main screen's colours, shared with ComposableSingletons' labels. */
internal val tornerenGold = Color(0xFFFFC857)
internal val tornerenWhite = Color.White
internal val tornerenMuted = Color(0xFF8FA1B9)

private val S = ComposableSingletons.MainActivityKt

/**
 * The till: PIN login, the cashier's responsibilities, and what a logged-in user works with.
 */
@Composable
fun TornerenPosScreen(
    currentTheme: TornerenThemeMode,
    onThemeChange: (TornerenThemeMode) -> Unit
) {
    val context = LocalContext.current
    val palette = LocalTornerenPalette.current
    val scope = rememberCoroutineScope()
    val database = remember { TornerenDatabase.getDatabase(context) }
    val userDao = remember { database.userDao() }
    val saleDao = remember { database.saleDao() }
    val cashSessionDao = remember { database.cashSessionDao() }
    val businessName = remember { TornerenLicenseManager.loadCachedInfo(context)?.businessName ?: "Mi negocio" }

    val pinInput = remember { mutableStateOf("") }
    val loginError = remember { mutableStateOf(false) }
    val loggedUser = remember { mutableStateOf<TornerenSessionUser?>(null) }
    val responsibilitiesAccepted = remember { mutableStateOf(false) }
    val sessionPin = remember { mutableStateOf("") }
    val currentCashSession = remember { mutableStateOf<CashSession?>(null) }
    val currentOrderNumber = remember { mutableIntStateOf(1) }

    // The demo administrator (PIN 1234) is the first user of a new device.
    LaunchedEffect(Unit) {
        if (userDao.getActiveUsers().isEmpty()) {
            userDao.insertUser(User(name = "Administrador", role = "ADMIN", pin = "1234"))
        }
    }

    fun logout() {
        loggedUser.value = null
        responsibilitiesAccepted.value = false
        sessionPin.value = ""
        currentCashSession.value = null
    }

    val user = loggedUser.value
    when {
        user == null -> Column(
            Modifier.fillMaxSize().background(palette.background).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("TORNEREN POS", color = palette.primary, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Text(businessName, color = palette.textMuted, fontSize = 15.sp)
            OutlinedTextField(
                value = pinInput.value,
                onValueChange = { pinInput.value = it.filter(Char::isDigit); loginError.value = false },
                label = S.`lambda$2144970696`,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            if (loginError.value) {
                Text("PIN incorrecto", color = palette.danger, fontWeight = FontWeight.Bold)
            }
            Button(
                onClick = {
                    scope.launch {
                        restoreOpenSession(
                            context, userDao, cashSessionDao, businessName, saleDao, pinInput,
                            currentCashSession, loggedUser, responsibilitiesAccepted, sessionPin,
                            loginError, currentOrderNumber
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("INGRESAR", fontWeight = FontWeight.Bold) }
        }

        !responsibilitiesAccepted.value -> CashResponsibilitiesScreen(
            cashierName = user.name,
            onAccept = { responsibilitiesAccepted.value = true },
            onLogout = ::logout
        )

        else -> Column(
            Modifier.fillMaxSize().background(palette.background).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("${user.name} · ${user.role}", color = palette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            OutlinedButton(onClick = ::logout, content = S.`lambda$1445714419`)
        }
    }
}
