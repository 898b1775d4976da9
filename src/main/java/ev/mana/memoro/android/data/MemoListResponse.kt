/*
 * Decoded memo list plus optional cursor; missing fields default to empty or null.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MemoListResponse(
    val memos: List<ServerMemoListItem> = emptyList(),
    val nextCursor: String? = null,
)
