/*
 * Saves the chosen plan in private shared preferences under the enum constant's name, and reads it
 * back.
 */
package cl.torneren.pos

import android.content.Context

// ── MODULOS ──────────────────────────────────────────────────────────────────

object ModuleStorage {
    private const val PREFS_NAME = "torneren_modules"
    private const val KEY_PLAN   = "current_plan"

    fun getCurrentPlan(context: Context): TornerenPlan {
        val saved = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PLAN, TornerenPlan.PROFESIONAL.name)
        // A missing key or a stored name that matches no constant falls back to PROFESIONAL and
        // does not throw.
        return runCatching { TornerenPlan.valueOf(saved ?: TornerenPlan.PROFESIONAL.name) }
            .getOrDefault(TornerenPlan.PROFESIONAL)
    }

    fun saveCurrentPlan(context: Context, plan: TornerenPlan) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PLAN, plan.name)
            .apply()
    }
}
