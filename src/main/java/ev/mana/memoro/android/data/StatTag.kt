/*
 * Serializable tag entry with id and name, whose count decodes as zero when absent.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class StatTag(
    val id: String,
    val name: String,
    val count: Int = 0
)
