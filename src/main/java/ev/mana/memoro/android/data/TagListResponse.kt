/*
 * Models a server reply carrying tags; a missing tags field decodes as an empty list.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class TagListResponse(val tags: List<ServerTag> = emptyList())
