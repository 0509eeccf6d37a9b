package cl.torneren.pos.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The Material theme around the app; TornerenVisualTheme inside it gives the colours of the
 * chosen theme to Material and, through LocalTornerenPalette, to the screens.
 */
@Composable
fun TornerenPOSTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
