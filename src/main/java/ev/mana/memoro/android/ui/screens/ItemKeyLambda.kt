/*
 * Turns a list index into a key by applying key to items[index]; an out-of-range index throws.
 */
package ev.mana.memoro.android.ui.screens

private class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
