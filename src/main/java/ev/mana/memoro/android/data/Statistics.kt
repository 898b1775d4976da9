/*
 * Holds memo, audio, word and tag totals and averages as one serializable value, with today and
 * last-30-days figures each grouped in a StatPeriod.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so Statistics() yields an all-zero, empty-tag instance, and
 * kotlinx.serialization decoding accepts input that omits any of these fields.
 */
@Serializable
data class Statistics(
    val memoCount: Int = 0,
    val memoryCount: Int = 0,
    val totalAudioDuration: Int = 0,
    val totalWordCount: Int = 0,
    val averageWordCount: Int = 0,
    val averageAudioDuration: Int = 0,
    val longestRecording: Int = 0,
    val todayStats: StatPeriod = StatPeriod(),
    val last30DaysStats: StatPeriod = StatPeriod(),
    val totalTags: Int = 0,
    val memosWithoutTags: Int = 0,
    val assignedTags: Int = 0,
    val averageTagsPerMemo: Double = 0.0,
    val mostUsedTags: List<StatTag> = emptyList()
)
