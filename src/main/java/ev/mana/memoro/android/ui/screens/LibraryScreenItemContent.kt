/*
 * Draws one memo row of the nested list for a given index, giving MemoRow remembered click and
 * long-click actions that share the selection flag and selected-id set with the row's selected
 * state.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ev.mana.memoro.android.data.MemoEntity

/** Per-row composition for the nested Memos list. */
internal class LibraryScreenItemContent(
    private val items: List<MemoEntity>,
    private val rowActions: MemoRowCallbacks,
    private val onOpen: (String) -> Unit,
    private val selectionActive: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or indexing throws.
        val memo = items[index]
        // Keying remember on onOpen and memo keeps one action object across recompositions until
        // either of them changes.
        val onClick =
            remember(onOpen, memo) {
                RowClickAction(memo, onOpen, selectionActive, selectedIds)
            }
        MemoRow(
            m = memo,
            actions = rowActions,
            onClick = onClick,
            selectionActive = selectionActive.value,
            selected = memo.id in selectedIds.value,
            onLongClick = remember(memo) { RowLongClickAction(memo, selectionActive, selectedIds) },
        )
    }
}
