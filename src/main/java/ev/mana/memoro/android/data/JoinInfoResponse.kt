package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each JSON field as optional;
 * absent fields decode as false, null or 0.
 */
@Serializable
data class JoinInfoResponse(
    val success: Boolean = false,
    val sessionId: String? = null,
    val state: String? = null,
    val spaceName: String? = null,
    val hostName: String? = null,
    val roomLabel: String? = null,
    val participantCount: Int = 0,
    val error: String? = null,
)
