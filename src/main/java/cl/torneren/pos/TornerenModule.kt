/*
 * Defines the plan-gated features, each with a Spanish title and description for display.
 * TornerenPlan names these constants in its enabledModules sets, so renaming or removing one needs
 * a matching change there. Declaration order is the order of entries, and EMPRESA's set built from
 * entries iterates in that order.
 */
package cl.torneren.pos

/**
 * Plan-gated features. TornerenPlan.EMPRESA enables every entry, so a constant added here is
 * enabled for EMPRESA at once. Other plans get it only when it is added to their set.
 */
enum class TornerenModule(val title: String, val description: String) {
    /**
     * REPORTS is one of just two modules EMPRENDEDOR enables, with MULTI_CASHIER.
     */
    REPORTS(
        title = "Reportes avanzados",
        description = "Ventas por periodo, medios de pago y productos."
    ),

    CASH_CLOSURES(
        title = "Historial de cierres",
        description = "Consulta y control de cierres de caja."
    ),

    MULTI_CASHIER(
        title = "Usuarios y cajeros",
        description = "Creación y administración de múltiples cajeros."
    ),

    INGREDIENTS(
        title = "Ingredientes y modificadores",
        description = "Opciones, extras y personalización de productos."
    ),

    PRODUCT_IMAGES(
        title = "Imágenes de productos",
        description = "Muestra fotografías en el catálogo."
    ),

    INVENTORY(
        title = "Inventario y stock",
        description = "Control de existencias, stock mínimo y descuento automático."
    ),

    BARCODE(
        title = "Código de barras",
        description = "Identificación y venta rápida de productos por EAN/UPC."
    ),

    /**
     * SUPPLIERS, REMOTE_MANAGEMENT and ELECTRONIC_RECEIPT are not in PROFESIONAL's set, so of all
     * plans only EMPRESA enables these three.
     */
    SUPPLIERS(
        title = "Proveedores y reposición",
        description = "Base para compras, entradas de mercadería y reposición."
    ),

    REMOTE_MANAGEMENT(
        title = "Gestión remota",
        description = "Configuración y soporte desde Luxcenit Cloud."
    ),

    CASH_MOVEMENTS(
        title = "Movimientos de caja",
        description = "Entradas, salidas y diferencias por turno."
    ),

    TIME_CLOCK(
        title = "Reloj de empleados",
        description = "Marcaciones de entrada, salida y horas trabajadas."
    ),

    OPEN_TICKETS(
        title = "Tickets abiertos",
        description = "Guarda y retoma pedidos antes de cobrar."
    ),

    KITCHEN_PRINTERS(
        title = "Grupos de cocina",
        description = "Envía productos a impresoras por categoría."
    ),

    CUSTOMER_DISPLAY(
        title = "Pantalla para clientes",
        description = "Muestra el pedido y total en otro dispositivo."
    ),

    ELECTRONIC_RECEIPT(
        title = "Boleta electrónica SII",
        description = "Integración tributaria cuando esté disponible."
    )
}
