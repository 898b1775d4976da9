/*
 * A serializable tag with an id, a name and an optional color.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class LocalTag(
    val id: String,
    val name: String,
    val color: String? = null,
)
