package ev.mana.stt

/**
 * On-device speech-to-text.
 *
 * API: suspending `availability()`, `prepare()`, `transcribe()`, plus `close()`.
 */
interface LocalStt {
    /** The model used for transcription. */
    val model: SttModel

    /** Reports whether the model can be used. */
    suspend fun availability(): SttAvailability

    /** Ensures the model is available and ready for transcription. */
    suspend fun prepare()

    /** Transcribe these samples; [language] is optional. */
    suspend fun transcribe(audio: FloatArray, language: String? = null): SttResult

    /** Release the loaded model. */
    fun close()
}
