package cl.torneren.pos

import android.content.Context
import androidx.compose.runtime.MutableState
import cl.torneren.pos.model.CashSession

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

/**
 * The [start, end) time range whose sales count for the next order number, by the saved mode:
 * DAILY the business day now (05:00 cut), SHIFT since the session opened, NEVER all time.
 */
fun getOrderNumberBounds(
    context: Context,
    currentCashSession: MutableState<CashSession?>,
    session: CashSession
): Pair<Long, Long> {
    val now = System.currentTimeMillis()
    return when (TornerenOrderNumberSettingsStorage.load(context)) {
        TornerenOrderResetMode.DAILY -> businessDayBounds(now)
        TornerenOrderResetMode.SHIFT -> (currentCashSession.value ?: session).openedAt to Long.MAX_VALUE
        TornerenOrderResetMode.NEVER -> 0L to Long.MAX_VALUE
    }
}

/** The [start, end) range of the business day that holds the given time (05:00 to 05:00). */
internal fun businessDayBounds(time: Long): Pair<Long, Long> =
    cashBusinessDayEnd(time - 24L * 60L * 60L * 1000L) to cashBusinessDayEnd(time)
