/*
 * A fixed list of five products, each with id, name, integer price and category, for use as
 * catalog data.
 */
package cl.torneren.pos.data

import cl.torneren.pos.PosProduct

val sampleProducts = listOf(
    PosProduct(1, "Empanada Pino", 2500, "EMPANADAS"),
    PosProduct(2, "Empanada Queso", 2500, "EMPANADAS"),
    PosProduct(3, "Jugo Natural", 3000, "JUGOS"),
    PosProduct(4, "Bebida", 2000, "BEBIDAS"),
    PosProduct(5, "Agua Mineral", 1500, "AGUA")
)
