package ev.mana.memoro.android.data

/** UI state of the audio player. */
data class PlaybackUi(
    /** Local file path of the current item, or null. */
    val path: String? = null,
    val isPlaying: Boolean = false,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
    val speed: Float = 1.0f,
)
