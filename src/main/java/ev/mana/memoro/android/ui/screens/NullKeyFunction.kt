/*
 * A key function that ignores its item and always returns null.
 */
package ev.mana.memoro.android.ui.screens

object NullKeyFunction : Function1<Any, Void?> {
    override fun invoke(item: Any): Void? {
        return null
    }
}
