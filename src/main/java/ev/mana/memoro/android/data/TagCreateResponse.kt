/*
 * Serializable wrapper whose single field, tag, has no default and holds a ServerTag.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class TagCreateResponse(
    val tag: ServerTag
)
