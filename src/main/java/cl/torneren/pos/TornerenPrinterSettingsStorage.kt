/*
 * Stores printer settings per role in one private SharedPreferences file. Each role's keys start
 * with its lowercase name, and a separate set of legacy keys has no prefix. Reads go through
 * loadForRole, which returns the legacy keys until the role's configured flag is set. saveForRole
 * sets that flag and, for CUSTOMER, also rewrites the legacy keys, so an unconfigured KITCHEN role
 * reads the latest customer save. clearRole makes one role fall back again, while clear wipes
 * everything.
 */
package cl.torneren.pos

import android.content.Context
import android.content.SharedPreferences

object TornerenPrinterSettingsStorage {
    private const val PREFS = "torneren_printer_settings"

    /**
     * Gives "customer" or "kitchen", so keys look like "kitchen_printer_id"; Kotlin's lowercase()
     * does not depend on the device locale.
     */
    private fun prefix(role: TornerenPrinterRole): String =
        role.name.lowercase()

    /** Lectura de la configuración legacy (sin sufijo de rol). */
    private fun loadLegacy(context: Context): TornerenPrinterSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return TornerenPrinterSettings(
            connection = runCatching {
                // A stored name that no longer matches an enum constant makes valueOf throw, and
                // runCatching turns that into AUTO.
                TornerenPrinterConnection.valueOf(prefs.getString("connection", TornerenPrinterConnection.AUTO.name) ?: TornerenPrinterConnection.AUTO.name)
            }.getOrDefault(TornerenPrinterConnection.AUTO),
            paperWidth = runCatching {
                TornerenPaperWidth.valueOf(prefs.getString("paper_width", TornerenPaperWidth.AUTO.name) ?: TornerenPaperWidth.AUTO.name)
            }.getOrDefault(TornerenPaperWidth.AUTO),
            selectedPrinterId = prefs.getString("printer_id", "") ?: "",
            selectedPrinterName = prefs.getString("printer_name", "") ?: "",
            networkHost = prefs.getString("network_host", "") ?: "",
            networkPort = prefs.getInt("network_port", 9100)
        )
    }

    /** Compatibilidad: configuración del voucher de cliente (rol principal). */
    fun load(context: Context): TornerenPrinterSettings =
        loadForRole(context, TornerenPrinterRole.CUSTOMER)

    /**
     * Carga la configuración de una impresora por rol. Si el rol no fue configurado aún,
     * cae a la configuración legacy compartida (migración transparente).
     */
    fun loadForRole(context: Context, role: TornerenPrinterRole): TornerenPrinterSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val p = prefix(role)
        // Set by saveForRole and removed by clearRole or clear, this flag tells whether the
        // prefixed keys below were ever written.
        val configured = prefs.getBoolean("${p}_configured", false)
        if (!configured) {
            // KITCHEN before its first save gets the legacy values, which each CUSTOMER save keeps
            // current; with no legacy keys either, every field takes its default.
            return loadLegacy(context)
        }
        return TornerenPrinterSettings(
            connection = runCatching {
                TornerenPrinterConnection.valueOf(prefs.getString("${p}_connection", TornerenPrinterConnection.AUTO.name) ?: TornerenPrinterConnection.AUTO.name)
            }.getOrDefault(TornerenPrinterConnection.AUTO),
            paperWidth = runCatching {
                TornerenPaperWidth.valueOf(prefs.getString("${p}_paper_width", TornerenPaperWidth.AUTO.name) ?: TornerenPaperWidth.AUTO.name)
            }.getOrDefault(TornerenPaperWidth.AUTO),
            selectedPrinterId = prefs.getString("${p}_printer_id", "") ?: "",
            selectedPrinterName = prefs.getString("${p}_printer_name", "") ?: "",
            networkHost = prefs.getString("${p}_network_host", "") ?: "",
            networkPort = prefs.getInt("${p}_network_port", 9100)
        )
    }

    /** Compatibilidad: guarda también en las claves legacy (rol principal). */
    fun save(context: Context, settings: TornerenPrinterSettings) {
        // Passing CUSTOMER also rewrites the legacy keys that unconfigured roles read.
        saveForRole(context, TornerenPrinterRole.CUSTOMER, settings)
    }

    fun saveForRole(context: Context, role: TornerenPrinterRole, settings: TornerenPrinterSettings) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val p = prefix(role)
        // The port is clamped, so 0 is stored as 1 and 70000 as 65535, and the host loses
        // surrounding spaces.
        val editor = prefs.edit()
            .putBoolean("${p}_configured", true)
            .putString("${p}_connection", settings.connection.name)
            .putString("${p}_paper_width", settings.paperWidth.name)
            .putString("${p}_printer_id", settings.selectedPrinterId)
            .putString("${p}_printer_name", settings.selectedPrinterName)
            .putString("${p}_network_host", settings.networkHost.trim())
            .putInt("${p}_network_port", settings.networkPort.coerceIn(1, 65535))
        // Rol principal: mantiene también las claves legacy para compatibilidad.
        if (role == TornerenPrinterRole.CUSTOMER) {
            // Repeats the same trim and clamp so that both key sets hold identical values.
            editor.putString("connection", settings.connection.name)
                .putString("paper_width", settings.paperWidth.name)
                .putString("printer_id", settings.selectedPrinterId)
                .putString("printer_name", settings.selectedPrinterName)
                .putString("network_host", settings.networkHost.trim())
                .putInt("network_port", settings.networkPort.coerceIn(1, 65535))
        }
        // All puts go into one edit, so the configured flag and its values are committed together.
        editor.apply()
    }

    /** Borra la configuración guardada de un rol (vuelve a la legacy compartida). */
    fun clearRole(context: Context, role: TornerenPrinterRole) {
        val p = prefix(role)
        // Legacy keys stay, so this role then reads them; clearing CUSTOMER leaves its mirrored
        // legacy values in place.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("${p}_configured")
            .remove("${p}_connection")
            .remove("${p}_paper_width")
            .remove("${p}_printer_id")
            .remove("${p}_printer_name")
            .remove("${p}_network_host")
            .remove("${p}_network_port")
            .apply()
    }

    fun clear(context: Context) {
        // Removes prefixed and legacy keys alike, so every role loads defaults afterwards.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
