package ev.mana.stt

/**
 * One phrase-level segment returned by a transcription.
 *
 * @property text segment text.
 * @property startMs segment start offset in milliseconds.
 * @property endMs segment end offset in milliseconds.
 */
data class SttSegment(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
