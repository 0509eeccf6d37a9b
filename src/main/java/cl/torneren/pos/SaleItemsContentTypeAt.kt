/*
 * Maps a numeric index to the content type of the item at that position.
 */
package cl.torneren.pos

private class SaleItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
