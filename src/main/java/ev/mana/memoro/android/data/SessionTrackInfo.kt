/*
 * Serializable record whose four fields have no defaults, so decoding needs each one.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionTrackInfo(
    val id: String,
    val userId: String,
    val displayName: String,
    val state: String,
)
