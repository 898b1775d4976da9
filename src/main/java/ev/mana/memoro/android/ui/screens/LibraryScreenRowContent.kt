/*
 * Composes one memo row of the Memos list by index, using the section variants of the click and
 * long-click actions, which share the selection flag and selected-id set held in MutableState.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ev.mana.memoro.android.data.MemoEntity

/** Per-row composition for the Memos list. */
internal class LibraryScreenRowContent(
    private val items: List<MemoEntity>,
    private val rowActions: MemoRowCallbacks,
    private val onOpen: (String) -> Unit,
    private val selectionActive: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val memo = items[index]
        // Remembered per onOpen and memo, so recomposition reuses the same click action instead of
        // building a new one.
        val onClick =
            remember(onOpen, memo) {
                SectionRowClickAction(memo, onOpen, selectionActive, selectedIds)
            }
        // Reading both selection states here makes this row recompose whenever selection starts,
        // ends or changes which ids it holds.
        MemoRow(
            m = memo,
            actions = rowActions,
            onClick = onClick,
            selectionActive = selectionActive.value,
            selected = memo.id in selectedIds.value,
            onLongClick = remember(memo) { SectionRowLongClickAction(memo, selectionActive, selectedIds) },
        )
    }
}
