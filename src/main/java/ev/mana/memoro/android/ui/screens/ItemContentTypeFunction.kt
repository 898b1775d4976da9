/*
 * Maps a list index to the content type of the item at that index; an out-of-range index throws.
 */
package ev.mana.memoro.android.ui.screens

class ItemContentTypeFunction(private val contentType: (Any) -> Any?, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
