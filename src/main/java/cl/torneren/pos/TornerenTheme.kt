/*
 * Picks a light or dark palette from a TornerenThemeMode and exposes it through
 * LocalTornerenPalette, with a matching Material colour scheme installed underneath. Content that
 * reads the palette should sit inside TornerenVisualTheme, otherwise it falls back to the dark
 * palette. TornerenThemeSelector reads the provided palette and reports taps through onSelected
 * without holding any state. The caller must keep the selected mode and pass it back in, so the
 * highlighted button changes only after that.
 */
package cl.torneren.pos

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Arguments are positional in TornerenPalette's constructor order, so both palettes must list
 * their colours in the same order for each slot to mean the same thing. The last flag is false
 * here and true in the dark palette.
 */
private val LightTornerenPalette = TornerenPalette(
    Color(0xFFF4F8FF),
    Color(0xFFFFFFFF),
    Color(0xFFEAF2FC),
    Color(0xFF146BEB),
    Color(0xFF32C7E8),
    Color(0xFF102A43),
    Color(0xFF61758D),
    Color(0xFFFFFFFF),
    Color(0xFFC6D8EE),
    Color(0xFF159A63),
    Color(0xFFD39413),
    Color(0xFFD94352),
    false
)

/**
 * Used in DARK mode, and also as the fallback when no theme is provided.
 */
private val DarkTornerenPalette = TornerenPalette(
    Color(0xFF07111F),
    Color(0xFF0D1B2D),
    Color(0xFF12243A),
    Color(0xFF2F7CFF),
    Color(0xFF32C7E8),
    Color(0xFFF4F8FF),
    Color(0xFF9EB2CB),
    Color(0xFFFFFFFF),
    Color(0xFF24415F),
    Color(0xFF38D996),
    Color(0xFFF3C54B),
    Color(0xFFFF6A76),
    true
)

/**
 * Without an enclosing TornerenVisualTheme, readers get the dark palette. As a static local, a new
 * palette recomposes the whole provided subtree, not only the readers.
 */
val LocalTornerenPalette: ProvidableCompositionLocal<TornerenPalette> = staticCompositionLocalOf { DarkTornerenPalette }

@Composable
fun TornerenVisualTheme(
    mode: TornerenThemeMode,
    content: @Composable () -> Unit
) {
    // SYSTEM reads the device setting during composition, so a system change switches palettes
    // while the stored mode stays SYSTEM.
    val isDark = when (mode) {
        TornerenThemeMode.LIGHT -> false
        TornerenThemeMode.DARK -> true
        TornerenThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val palette = if (isDark) DarkTornerenPalette else LightTornerenPalette
    // Material's own colours follow the same choice, for the controls that take them.
    CompositionLocalProvider(LocalTornerenPalette provides palette) {
        // Keying remember on isDark rebuilds the scheme only when the light/dark choice flips, not
        // on every recomposition.
        MaterialTheme(colorScheme = remember(isDark) { if (isDark) darkColorScheme() else lightColorScheme() }, content = content)
    }
}

@Composable
fun TornerenThemeSelector(
    selected: TornerenThemeMode,
    onSelected: (TornerenThemeMode) -> Unit
) {
    val palette = LocalTornerenPalette.current
    // Each button has weight(1f), so they split the row equally; with three modes each gets (width
    // − 2 × 7.dp) / 3.
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Buttons appear in enum declaration order: LIGHT, DARK, SYSTEM.
        TornerenThemeMode.entries.forEach { mode ->
            val active = selected == mode
            // Only the selected mode is filled with the palette's primary colours, and tapping it
            // still calls onSelected with the same mode.
            if (active) {
                Button(
                    onClick = { onSelected(mode) },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.primary, contentColor = palette.onPrimary)
                ) { Text(mode.displayName, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            } else {
                // Unselected modes keep the default outlined styling, but their label colour comes
                // from the palette rather than from Material's scheme.
                OutlinedButton(
                    onClick = { onSelected(mode) },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(10.dp)
                ) { Text(mode.displayName, color = palette.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
