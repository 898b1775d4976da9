package ev.mana.stt

/** Download state of the Whisper model file. */
sealed interface SttModelState {
    data object NotDownloaded : SttModelState
    /**
     * fraction and total are nullable, so progress may rest on bytesRead alone.
     */
    data class Downloading(
        val fraction: Double?,
        val bytesRead: Long,
        val total: Long?,
    ) : SttModelState
    data object Ready : SttModelState
    data class Failed(val message: String) : SttModelState
}
