package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

/** Optional visualisation of a tag: an optional colour value. */
@Serializable
data class TagStyle(val color: String? = null)
