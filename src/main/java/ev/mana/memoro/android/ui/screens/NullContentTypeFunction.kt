/*
 * A content-type function that ignores its item and always returns null.
 */
package ev.mana.memoro.android.ui.screens

object NullContentTypeFunction : Function1<Any, Void?> {
    override fun invoke(item: Any): Void? {
        return null
    }
}
