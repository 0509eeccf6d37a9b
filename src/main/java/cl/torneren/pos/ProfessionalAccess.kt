/*
 * Gates a fixed set of modules behind the cached license plan and per-business switches stored in
 * private shared preferences. included() checks the plan, and enabled() also reads the switch.
 * setEnabled() writes the switch synchronously, and requireEnabled() throws IllegalStateException
 * when a module is off.
 */
package cl.torneren.pos

import android.content.Context

object ProfessionalAccess {
    val modules = setOf(
        TornerenModule.CASH_MOVEMENTS,
        TornerenModule.TIME_CLOCK,
        TornerenModule.OPEN_TICKETS,
        TornerenModule.KITCHEN_PRINTERS,
        TornerenModule.CUSTOMER_DISPLAY
    )

    fun included(context: Context): Boolean {
        // The plan is trimmed and uppercased, so " profesional" matches. With no cached info the
        // plan is null and the result is false.
        val plan = TornerenLicenseManager.loadCachedInfo(context)?.plan?.trim()?.uppercase()
        return plan == "PROFESIONAL" || plan == "EMPRESA"
    }

    /**
     * The business name prefixes the key so that switches do not carry across businesses; with no
     * business name the key becomes, for example, "::TIME_CLOCK".
     */
    private fun featureKey(context: Context, module: TornerenModule): String =
        "${TornerenLicenseManager.loadCachedInfo(context)?.businessName.orEmpty()}::${module.name}"

    fun enabled(context: Context, module: TornerenModule): Boolean =
        included(context) && context.getSharedPreferences("torneren_professional_features", Context.MODE_PRIVATE)
            .getBoolean(featureKey(context, module), false)

    fun setEnabled(context: Context, module: TornerenModule, enabled: Boolean) {
        // This throws IllegalArgumentException for a module outside the set or a plan below
        // Profesional.
        require(module in modules && included(context)) { "Disponible desde el plan Profesional" }

        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            context.getSharedPreferences("torneren_professional_features", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(featureKey(context, module), enabled)
                .commit()
        ) { "No se pudo guardar la configuración" }
    }

    fun requireEnabled(context: Context, module: TornerenModule) =
        check(enabled(context, module)) { "Función desactivada o no incluida en la licencia" }
}
