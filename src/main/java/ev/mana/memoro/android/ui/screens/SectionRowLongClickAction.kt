/*
 * A long-press action for a memo row that passes the shared selection state and the memo id to
 * rowLong, just as RowLongClickAction does.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.data.MemoEntity

internal class SectionRowLongClickAction(private val m: MemoEntity, private val selectionActive: MutableState<Boolean>, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        rowLong(selectionActive, selectedIds, m.id)

    }
}
