/*
 * Loads, through the DAO, the items belonging to the one sale given at construction.
 */
package cl.torneren.pos

import cl.torneren.pos.data.SaleDao
import cl.torneren.pos.model.Sale
import cl.torneren.pos.model.SaleItem

internal class SaleItemsLoader(
    private val saleDao: SaleDao,
    private val sale: Sale
) {
    suspend operator fun invoke(): List<SaleItem> = saleDao.getItemsForSale(sale.id)
}
