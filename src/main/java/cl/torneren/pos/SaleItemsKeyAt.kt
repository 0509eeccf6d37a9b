/*
 * Maps a numeric index to the key of the item there.
 */
package cl.torneren.pos

private class SaleItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
