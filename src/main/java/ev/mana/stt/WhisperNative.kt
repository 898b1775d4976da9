package ev.mana.stt

/**
 * Thin JNI wrapper over the whisper.cpp C API.
 *
 * Methods that accept a `ptr` take the native context handle returned by
 * [nativeInitContext].
 */
class WhisperNative {

    /** Loads a Whisper model file and returns its context handle. */
    external fun nativeInitContext(modelPath: String): Long

    /** Releases a context previously returned by [nativeInitContext]. */
    external fun nativeFreeContext(ptr: Long)

    /**
     * Runs a blocking transcription over [audio].
     *
     * @param ptr context handle from [nativeInitContext].
     * @param audio float PCM samples.
     * @param language language tag to transcribe in.
     * @param nThreads worker thread count.
     * @param translate true to translate the transcription into English.
     * @return native status code.
     */
    external fun nativeFullTranscribe(
        ptr: Long,
        audio: FloatArray,
        language: String,
        nThreads: Int,
        translate: Boolean,
    ): Int

    external fun nativeSegmentCount(ptr: Long): Int
    external fun nativeSegmentText(ptr: Long, index: Int): String
    /** Segment start time. */
    external fun nativeSegmentT0(ptr: Long, index: Int): Long
    /** Segment end time. */
    external fun nativeSegmentT1(ptr: Long, index: Int): Long
    external fun nativeDetectedLanguage(ptr: Long): String?

    companion object {
        // Volatile so the unlocked check below sees a write made under the lock by another thread.
        @Volatile
        private var loaded = false

        /** Loads libwhisper_jni.so once per process. */
        fun ensureLoaded() {
            if (loaded) return
            synchronized(this) {
                // Rechecked under the lock so two racing callers load the library only once.
                if (!loaded) {
                    System.loadLibrary("whisper_jni")
                    // Set only after loading succeeds; if loadLibrary throws, the flag stays false
                    // and a later call retries.
                    loaded = true
                }
            }
        }
    }
}
