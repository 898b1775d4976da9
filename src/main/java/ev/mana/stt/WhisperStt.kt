package ev.mana.stt

import android.app.ActivityManager
import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * On-device Whisper STT backed by whisper.cpp (JNI) — see [WhisperNative].
 *
 * One instance = one model. The native context is loaded lazily (on [prepare]
 * or the first transcription) and reused for the instance's lifetime; [close]
 * frees the native memory. A [Mutex] serializes use of the native context.
 *
 * [modelFile] is the whisper model file on disk; if it is missing,
 * [availability] reports that the model must be downloaded first.
 *
 * The native work runs on [Dispatchers.Default].
 */
class WhisperStt(
    context: Context,
    override val model: SttModel,
    private val modelFile: File,
    /** Worker threads for inference. Default ≈ half the cores, min 2. */
    private val threads: Int = (Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(2),
) : LocalStt {

    private val appContext = context.applicationContext
    /**
     * Read without the lock on the fast paths in availability and ensureLoaded, so a pointer
     * written by a loading thread must be visible there.
     */
    @Volatile
    private var ptr: Long = 0L
    private val mutex = Mutex()

    override suspend fun availability(): SttAvailability {
        // A loaded context counts as available, skipping the RAM and file checks.
        if (ptr != 0L) return SttAvailability.Available
        // RAM heuristic: skip `small` on low-RAM devices.
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (model == SttModel.SMALL && am != null && am.isLowRamDevice) {
            return SttAvailability.Unavailable(
                "Gerät hat zu wenig Arbeitsspeicher für ${model.displayName}.",
            )
        }
        return if (modelFile.exists() && modelFile.length() > 0L) {
            SttAvailability.Available
        } else {
            SttAvailability.RequiresDownload(model)
        }
    }

    override suspend fun prepare() {
        ensureLoaded()
    }

    /** Load (or return the cached) native context. Safe to call concurrently. */
    private suspend fun ensureLoaded(): Long {
        if (ptr != 0L) return ptr
        return mutex.withLock {
            // Checked again under the lock because another caller may have loaded while this one
            // waited. Loading twice would overwrite an unfreed pointer.
            if (ptr != 0L) return@withLock ptr
            if (!modelFile.exists() || modelFile.length() == 0L) {
                throw SttError("Whisper-Modell fehlt: ${modelFile.absolutePath} (${model.sourceHint}).")
            }
            val initialized = withContext(Dispatchers.Default) {
                WhisperNative.ensureLoaded()
                native.nativeInitContext(modelFile.absolutePath)
            }
            // Zero means native init failed. ptr stays 0, so the next call tries again.
            if (initialized == 0L) {
                throw SttError("whisper.cpp konnte ${model.displayName} nicht laden (${modelFile.absolutePath}).")
            }
            ptr = initialized
            initialized
        }
    }

    override suspend fun transcribe(audio: FloatArray, language: String?): SttResult {
        if (audio.isEmpty()) return SttResult.EMPTY
        ensureLoaded()
        // The lock covers both the run and the segment reads, which read the context's latest
        // result. Another transcription cannot replace that result midway, nor close free it.
        return mutex.withLock {
            // Read under the lock: a close() since ensureLoaded has freed that context.
            val context = ptr.takeIf { it != 0L } ?: throw SttError("Whisper-Modell ${model.displayName} wurde geschlossen.")
            withContext(Dispatchers.Default) {
                val rc = native.nativeFullTranscribe(context, audio, language ?: "auto", threads, false)
                if (rc != 0) throw SttError("On-Device-Transkription fehlgeschlagen (rc=$rc, ${model.displayName}).")
                val n = native.nativeSegmentCount(context)
                val segments = ArrayList<SttSegment>(n)
                val sb = StringBuilder()
                for (i in 0 until n) {
                    val text = native.nativeSegmentText(context, i)
                    segments += SttSegment(
                        text = text.trim(),
                        startMs = native.nativeSegmentT0(context, i),
                        endMs = native.nativeSegmentT1(context, i),
                    )
                    // Segments are joined untrimmed so spacing in the native text separates them.
                    // Only the joined result is trimmed.
                    sb.append(text)
                }
                val fullText = sb.toString().trim()
                val lang = native.nativeDetectedLanguage(context)
                SttResult(text = fullText, segments = segments, language = lang)
            }
        }
    }

    /** Waits for a running transcription, which holds the mutex, before freeing its context. */
    override fun close() = runBlocking {
        mutex.withLock {
            val p = ptr
            // Cleared before freeing so later calls load a new context instead of reusing the freed
            // pointer.
            ptr = 0L
            if (p != 0L) native.nativeFreeContext(p)
        }
    }

    private val native = WhisperNative()
}
