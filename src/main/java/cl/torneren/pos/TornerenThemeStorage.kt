/*
 * Persists the chosen theme mode as its enum name in private shared preferences. Loading falls
 * back to SYSTEM when nothing is stored or when the stored name matches no current mode, for
 * example after a constant is renamed.
 */
package cl.torneren.pos

import android.content.Context

object TornerenThemeStorage {
    private const val PREFS_NAME = "torneren_visual_theme"
    private const val KEY_THEME = "theme_mode"

    fun load(context: Context): TornerenThemeMode {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_THEME, TornerenThemeMode.SYSTEM.name)
        return TornerenThemeMode.entries.firstOrNull { mode -> mode.name == raw } ?: TornerenThemeMode.SYSTEM
    }

    fun save(context: Context, mode: TornerenThemeMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_THEME, mode.name).apply()
    }
}
