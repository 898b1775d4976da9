/*
 * Serializable counts of memos, memories and duration, where any absent field decodes as zero.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class StatPeriod(
    val memos: Int = 0,
    val memories: Int = 0,
    val duration: Int = 0
)
