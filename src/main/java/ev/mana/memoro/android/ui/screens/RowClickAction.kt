/*
 * A click action for a memo row that hands the open callback, the shared selection state and the
 * memo id to rowClick.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.data.MemoEntity

internal class RowClickAction(private val m: MemoEntity, private val onOpen: (String) -> Unit, private val selectionActive: MutableState<Boolean>, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        rowClick(onOpen, selectionActive, selectedIds, m.id)

    }
}
