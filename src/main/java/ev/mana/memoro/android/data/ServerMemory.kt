/*
 * Serializable memory record where title, content and metadata may be absent and sortOrder
 * defaults to zero.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerMemory(
    val id: String,
    val title: String? = null,
    val content: String? = null,
    val metadata: MemoryMeta? = null,
    val sortOrder: Int = 0,
)
