/*
 * Subscription tiers, each with an upper-case display name and the set of modules it unlocks; a
 * feature is available when its module is in enabledModules. Each tier's set contains the previous
 * tier's, from BASICO's empty set up to EMPRESA's full one.
 */
package cl.torneren.pos

enum class TornerenPlan(
    val displayName: String,
    val enabledModules: Set<TornerenModule>
) {
    BASICO(
        displayName = "BÁSICO",
        enabledModules = emptySet()
    ),

    EMPRENDEDOR(
        displayName = "EMPRENDEDOR",
        enabledModules = setOf(
            TornerenModule.REPORTS,
            TornerenModule.MULTI_CASHIER
        )
    ),

    /**
     * Holds 12 of the 15 modules, leaving out SUPPLIERS, REMOTE_MANAGEMENT and ELECTRONIC_RECEIPT.
     */
    PROFESIONAL(
        displayName = "PROFESIONAL",
        enabledModules = setOf(
            TornerenModule.REPORTS,
            TornerenModule.CASH_CLOSURES,
            TornerenModule.MULTI_CASHIER,
            TornerenModule.INGREDIENTS,
            TornerenModule.PRODUCT_IMAGES,
            TornerenModule.INVENTORY,
            TornerenModule.BARCODE,
            TornerenModule.CASH_MOVEMENTS,
            TornerenModule.TIME_CLOCK,
            TornerenModule.OPEN_TICKETS,
            TornerenModule.KITCHEN_PRINTERS,
            TornerenModule.CUSTOMER_DISPLAY
        )
    ),

    EMPRESA(
        displayName = "EMPRESA",
        enabledModules = TornerenModule.entries.toSet()
    )
}
