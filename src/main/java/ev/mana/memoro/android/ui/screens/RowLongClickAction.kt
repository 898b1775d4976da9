/*
 * A long-press action for a memo row that hands the shared selection state and the memo id to
 * rowLong.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.data.MemoEntity

internal class RowLongClickAction(private val m: MemoEntity, private val selectionActive: MutableState<Boolean>, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        rowLong(selectionActive, selectedIds, m.id)

    }
}
