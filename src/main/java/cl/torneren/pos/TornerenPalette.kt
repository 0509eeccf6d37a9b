/*
 * Theme colors for the Compose UI: surfaces, accents, text and status colors, plus isDark marking
 * a dark scheme.
 */
package cl.torneren.pos

import androidx.compose.ui.graphics.Color

data class TornerenPalette(
    val background: Color,
    val panel: Color,
    val card: Color,
    val primary: Color,
    val secondary: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val onPrimary: Color,
    val border: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val isDark: Boolean
)
