package ev.mana.memoro.android.data

import android.content.Context
import ev.mana.stt.AudioDecoder
import ev.mana.stt.SttModel
import ev.mana.stt.SttModelManager
import ev.mana.stt.SttResult
import ev.mana.stt.WhisperStt
import ev.mana.stt.WhisperSttFactory
import io.ktor.client.HttpClient
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * On-device Whisper transcription of local audio files through [WhisperSttFactory], with
 * [AudioDecoder] turning the file into 16 kHz mono samples. One backend is kept loaded at a
 * time; a model switch rebuilds it. Also holds a [SttModelManager] per model.
 */
class OnDeviceTranscriber(context: Context, private val http: HttpClient) {
    private val appContext = context.applicationContext

    // One model manager per Whisper model (download state).
    private val managers = HashMap<SttModel, SttModelManager>()

    /** Model manager for [model], created on first use. */
    @Synchronized
    fun manager(model: SttModel): SttModelManager =
        managers.getOrPut(model) { SttModelManager(appContext, http, model) }

    /** Is the on-device model file present and non-empty? */
    fun isReady(model: SttModel): Boolean {
        val f = WhisperSttFactory.modelFile(appContext, model)
        return f.exists() && f.length() > 0
    }

    // Exactly one backend at a time. Guarded by a mutex for safe model switches.
    private var active: WhisperStt? = null
    private var activeModel: SttModel? = null
    private val backendMutex = Mutex()

    /** Decodes [file] and transcribes it with the backend for [model]. */
    suspend fun transcribe(file: File, model: SttModel, language: String = "de"): SttResult {
        // Decoding runs before the mutex is taken, so it does not hold up other calls' backend
        // switches.
        val samples = AudioDecoder.decodeToMono16k(file) // 16 kHz/Mono-Float
        // The transcription holds the mutex too, so no switch or close frees its engine midway.
        return backendMutex.withLock {
            val engine = ensureBackend(model)
            engine.transcribe(samples, language)
        }
    }

    /** Called with [backendMutex] held. */
    private fun ensureBackend(model: SttModel): WhisperStt {
        // The old backend is closed before the new one is created, so two models are not loaded
        // side by side; if creating fails, none is kept.
        if (activeModel != model) {
            active?.close()
            active = null
            activeModel = null
            active = WhisperSttFactory.create(appContext, model)
            activeModel = model
        }
        // Non-null here, because model is non-null and a null activeModel always triggers the
        // rebuild above.
        return active!!
    }

    /** Releases the active backend. */
    suspend fun close() = backendMutex.withLock {
        active?.close()
        active = null
        // Clearing the model makes the next transcribe create a fresh backend.
        activeModel = null
    }
}
