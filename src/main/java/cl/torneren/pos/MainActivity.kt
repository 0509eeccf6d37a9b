/*
 * Builds the app's only Compose screen. It reads the saved theme mode into remembered state and
 * wraps the POS screen in the visual theme and license gate. The POS screen reports theme changes
 * back; each change is saved first and then written to the state, which makes the theme wrappers
 * recompose.
 */
package cl.torneren.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cl.torneren.pos.ui.theme.TornerenPOSTheme

class MainActivity : ComponentActivity() {
    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground, not only at launch, so a pending installer
        // can resume after the user comes back.
        TornerenUpdateManager.resumePendingInstaller(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Because of remember, storage is read once for this composition instead of on every
            // recomposition.
            val themeMode = remember { mutableStateOf(TornerenThemeStorage.load(this@MainActivity)) }
            TornerenPOSTheme {
                TornerenVisualTheme(mode = themeMode.value) {
                    TornerenLicenseGate {
                        TornerenPosScreen(
                            currentTheme = themeMode.value,
                            onThemeChange = {
                                TornerenThemeStorage.save(this@MainActivity, it)
                                themeMode.value = it
                            }
                        )
                    }
                }
            }
        }
    }
}
