/*
 * Key function that ignores its argument and always yields null.
 */
package cl.torneren.pos

private object SaleItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
