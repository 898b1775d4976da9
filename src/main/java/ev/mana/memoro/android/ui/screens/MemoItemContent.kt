/*
 * Renders the memo at the given index as a MemoRow. Its open-click action is bound to that memo's
 * id and remembered, so it is rebuilt only when onOpen or the memo changes.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ev.mana.memoro.android.data.MemoEntity

@Composable
internal fun LazyItemScope.MemoItemContent(items: List<MemoEntity>, index: Int, rowActions: MemoRowCallbacks, onOpen: (String) -> Unit) {
    val m = items[index]
    val onClick = remember(onOpen, m) { OpenMemoAction(onOpen, m) }
    MemoRow(m, rowActions, onClick)
}
