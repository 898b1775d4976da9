/*
 * Bundles one memo with its tags and memories; absent lists decode as empty.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerMemoDetail(
    val memo: ServerMemo,
    val tags: List<ServerTag> = emptyList(),
    val memories: List<ServerMemory> = emptyList()
)
