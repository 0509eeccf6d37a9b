package cl.torneren.pos

import android.content.Context

object TornerenOrderNumberSettingsStorage {

    private const val PREFS = "torneren_order_number_settings"
    private const val KEY_MODE = "reset_mode"

    /**
     * A missing key or an unknown stored name, such as a renamed constant, yields DAILY instead of
     * throwing.
     */
    fun load(context: Context): TornerenOrderResetMode {
        val stored = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, TornerenOrderResetMode.DAILY.name)
            ?: TornerenOrderResetMode.DAILY.name

        return runCatching {
            TornerenOrderResetMode.valueOf(stored)
        }.getOrDefault(TornerenOrderResetMode.DAILY)
    }

    /**
     * Saves the enum name, so renaming a constant makes old saved values fall back to DAILY.
     */
    fun save(context: Context, mode: TornerenOrderResetMode) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode.name)
            .apply()
    }
}
