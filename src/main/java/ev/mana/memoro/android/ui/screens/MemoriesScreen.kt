/*
 * Shows the memories of recent memos in one list, loaded once when the screen opens. A nullable
 * list separates loading (null), empty and filled states, and each card reports its memo's id
 * through onOpenMemo.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.data.MemoryEntry
import ev.mana.memoro.android.i18n.MemoroStrings
import ev.mana.ui.ManaTopBar

/** Memories aller neueren Memos in einer Liste, neueste zuerst; ein Tipp öffnet das Memo. */
@Composable
fun MemoriesScreen(onOpenMemo: (String) -> Unit = {}, onBack: () -> Unit) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as MemoroApp).container }
    // Null while loading; signed out the repository answers an empty list.
    var entries by remember { mutableStateOf<List<MemoryEntry>?>(null) }

    LaunchedEffect(Unit) {
        // Runs only once per composition, so memories added later appear only after the screen is
        // opened again. At most 25 memos are taken into account.
        entries = container.repo.allMemories(maxMemos = 25)
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = MemoroStrings.memories, onBack = onBack)
        val list = entries
        // The null case comes first, so the branches after it treat the list as non-null.
        when {
            list == null -> Text(MemoroStrings.stateLoading, Modifier.padding(16.dp))
            list.isEmpty() -> Text(
                "Noch keine Memories.",
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The memo id is combined with the memory id, so equal memory ids under two
                // different memos still get distinct keys.
                items(list, key = { "${it.memoId}/${it.memory.id}" }) { entry ->
                    Card(Modifier.fillMaxWidth().clickable { onOpenMemo(entry.memoId) }) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A missing title falls back to "Ohne Titel", and missing content
                            // leaves its line out.
                            Text(entry.memory.title ?: "Ohne Titel", style = MaterialTheme.typography.titleSmall)
                            entry.memory.content?.let {
                                // Long content is cut after four lines and ends with an ellipsis.
                                Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 4, overflow = TextOverflow.Ellipsis)
                            }
                            Text(
                                "${entry.memoTitle} · ${formatMemoTimestamp(entry.memoDateIso)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
