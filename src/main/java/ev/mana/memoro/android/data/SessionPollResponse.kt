/*
 * Serializable response whose fields all have defaults, so missing keys decode to false, null or
 * empty.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionPollResponse(
    val success: Boolean = false,
    val session: GroupSession? = null,
    val tracks: List<SessionTrackInfo> = emptyList(),
    val error: String? = null,
)
