package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

/**
 * Typed, serializable metadata attached to a memory.
 */
@Serializable
data class MemoryMeta(
    /** Origin of this memory; null when it was not stored. */
    val source: String? = null,
)
