/*
 * Decodes a memo summary where only id is required; absent fields become null, and isPinned
 * becomes false.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerMemoListItem(
    val id: String,
    val title: String? = null,
    val headline: String? = null,
    val durationSeconds: Int? = null,
    val isPinned: Boolean = false,
    val createdAt: String? = null
)
