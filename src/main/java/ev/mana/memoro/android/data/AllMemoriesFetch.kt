package ev.mana.memoro.android.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches the Memories of the [recent] memos in parallel.
 * A memo without a server id or whose fetch fails contributes nothing
 * instead of failing the whole overview.
 */
internal suspend fun CoroutineScope.fetchAllMemories(
    recent: List<MemoEntity>,
    repository: MemoRepository,
): List<MemoryEntry> =
    recent
        .map { memo ->
            async {
                // A memo without a server id yields an empty list, so it adds no entries.
                val serverId = memo.serverId ?: return@async emptyList<MemoryEntry>()
                // Any fetch failure becomes an empty list, so the other memos still appear.
                val memories =
                    runCatching { repository.client.fetchMemo(serverId).memories }
                        .getOrDefault(emptyList())
                memories.map {
                    // Each entry takes its date from the memo's creation time.
                    MemoryEntry(it, memo.id, memo.displayTitle, memo.createdAtIso)
                }
            }
        }.awaitAll()
        .flatten()
