/*
 * Loads the sales totals for one cash session and then raises the close-cash dialog flag. Each
 * total comes from SaleDao, filtered by the session's food truck and its openedAt start time.
 * There are four sums, one per payment method, plus an overall total. The five queries run one
 * after another in the caller's coroutine.
 */
package cl.torneren.pos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cl.torneren.pos.data.SaleDao
import cl.torneren.pos.model.CashSession

suspend fun loadSessionTotals(
    saleDao: SaleDao,
    session: CashSession,
    cashSales: MutableIntState,
    debitSales: MutableIntState,
    creditSales: MutableIntState,
    transferSales: MutableIntState,
    shiftTotalSales: MutableIntState,
    showCloseCashDialog: MutableState<Boolean>
) {
    cashSales.intValue =
        saleDao.getSalesTotalByPaymentMethod(
            session.foodTruck,
            "EFECTIVO",
            session.openedAt
        )

    debitSales.intValue =
        saleDao.getSalesTotalByPaymentMethod(
            session.foodTruck,
            "DÉBITO",
            session.openedAt
        )

    creditSales.intValue =
        saleDao.getSalesTotalByPaymentMethod(
            session.foodTruck,
            "CRÉDITO",
            session.openedAt
        )

    transferSales.intValue =
        saleDao.getSalesTotalByPaymentMethod(
            session.foodTruck,
            "TRANSFERENCIA",
            session.openedAt
        )

    // This total comes from its own query and is not computed by adding the four method totals
    // above.
    shiftTotalSales.intValue =
        saleDao.getSalesTotalSince(
            session.foodTruck,
            session.openedAt
        )

    // This is set only after all five totals are written; if a query throws, the flag stays
    // unchanged.
    showCloseCashDialog.value = true
}
