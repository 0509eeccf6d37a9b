package cl.torneren.pos.data

import cl.torneren.pos.model.Product

/**
 * Fixed ids 1 to 5; prices are whole-number amounts.
 */
val sampleProducts = listOf(
    Product(1, "Empanada Pino", 2500, "EMPANADAS"),
    Product(2, "Empanada Queso", 2500, "EMPANADAS"),
    Product(3, "Jugo Natural", 3000, "JUGOS"),
    Product(4, "Bebida", 2000, "BEBIDAS"),
    Product(5, "Agua Mineral", 1500, "AGUA")
)
