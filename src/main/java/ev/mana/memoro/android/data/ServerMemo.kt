package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Server-side memo row. */
@Serializable
data class ServerMemo(
    val id: String,
    val headline: String? = null,
    val intro: String? = null,
    val transcript: String? = null,
    val title: String? = null,
    val durationSeconds: Int? = null,
    val isPinned: Boolean = false,
    val source: JsonObject? = null,
    val metadata: JsonObject? = null,
)
