/*
 * A click action for a memo row that passes the open callback, the shared selection state and the
 * memo id to rowClick, just as RowClickAction does.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.data.MemoEntity

internal class SectionRowClickAction(private val m: MemoEntity, private val onOpen: (String) -> Unit, private val selectionActive: MutableState<Boolean>, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        rowClick(onOpen, selectionActive, selectedIds, m.id)

    }
}
