/*
 * A no-argument click action that passes the bound memo's id to onOpen.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity

internal class OpenMemoAction(private val onOpen: (String) -> Unit, private val m: MemoEntity) : () -> Unit {
    override fun invoke() {
        onOpen(m.id)

    }
}
