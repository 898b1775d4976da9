package ev.mana.stt

/**
 * Result of a single transcription.
 *
 * @property text full transcript.
 * @property segments ordered phrase-level segments with timestamps.
 * @property language detected language tag, or null when none is known.
 */
data class SttResult(
    val text: String,
    val segments: List<SttSegment>,
    val language: String?,
) {
    companion object {
        /**
         * Shared instance with blank text, no segments and null language; equality compares by
         * value.
         */
        val EMPTY = SttResult(text = "", segments = emptyList(), language = null)
    }
}
