package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

/** Reply of the audio-URL request; a missing url decodes as null. */
@Serializable
data class AudioUrlResponse(val url: String? = null)
