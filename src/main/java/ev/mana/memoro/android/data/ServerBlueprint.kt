package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

/** Blueprint row as sent by the server. */
@Serializable
data class ServerBlueprint(
    val id: String,
    val name: String,
    val description: String? = null,
)
