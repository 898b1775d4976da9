/*
 * Turns a list index into the key computed for the item at that index.
 */
package ev.mana.memoro.android.ui.screens

class ItemKeyFunction(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
