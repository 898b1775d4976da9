/*
 * Key function that returns null for every item it receives.
 */
package ev.mana.memoro.android.ui.screens

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
