package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

/**
 * Result of joining a group session: the joined [session] and the
 * caller's [trackId] on success, otherwise an [error] message.
 */
@Serializable
data class JoinResponse(
    val success: Boolean = false,
    val session: GroupSession? = null,
    val trackId: String? = null,
    val error: String? = null,
)
