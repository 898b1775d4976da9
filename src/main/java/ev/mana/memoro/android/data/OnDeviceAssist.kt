package ev.mana.memoro.android.data

import android.content.Context
import ev.mana.llm.LlmRouting
import ev.mana.llm.LocalLlm
import ev.mana.llm.LocalLlmModel
import ev.mana.llm.ManaLlm
import ev.mana.ondevice.MediaPipeBackend
import ev.mana.ondevice.MediaPipeLocalLlmFactory
import ev.mana.ondevice.OnDeviceModelManager
import io.ktor.client.HttpClient
import java.util.HashMap
import java.util.concurrent.CancellationException

/**
 * Title suggestions and template output generated on the device through [ManaLlm]
 * with [LlmRouting.ON_DEVICE_ONLY].
 *
 * Keeps one model manager and one loaded [LocalLlm] per model.
 */
class OnDeviceAssist(context: Context, private val http: HttpClient) {
    /**
     * Application context, so the long-lived manager and engine caches never hold on to an
     * Activity.
     */
    private val appContext = context.applicationContext

    // One model manager per model (download state).
    private val managers = HashMap<LocalLlmModel, OnDeviceModelManager>()

    /** Model manager for [model], created on first use. */
    @Synchronized
    fun manager(model: LocalLlmModel): OnDeviceModelManager =
        managers.getOrPut(model) { OnDeviceModelManager(appContext, http, model, MediaPipeBackend.CPU) }

    /** Is the model file for [model] present and non-empty? */
    fun isReady(model: LocalLlmModel): Boolean {
        val f = MediaPipeLocalLlmFactory.modelFile(appContext, model)
        return f.exists() && f.length() > 0
    }

    // Cached loaded engine per model.
    private val locals = HashMap<LocalLlmModel, LocalLlm>()

    @Synchronized
    private fun localFor(model: LocalLlmModel): LocalLlm =
        locals.getOrPut(model) {
            // Runs under this object's lock, and the nested synchronized manager() call re-enters
            // the same monitor. If llm() throws, nothing is cached and the next call tries again.
            manager(model).llm()
        }

    /**
     * Suggests a short title for [transcript], in [language] when it is known, otherwise
     * in the language of the note. Returns null for a blank transcript, a blank answer or on failure.
     */
    suspend fun suggestTitle(transcript: String, language: String? = null, model: LocalLlmModel): String? {
        if (transcript.isBlank()) return null
        // Only the first two letters count, case-insensitive, so "de-AT" or "EN_us" also match.
        // Any other code falls back to the note's own language.
        val langHint = when (language?.lowercase()?.take(2)) {
            "de" -> "Deutsch"
            "en" -> "Englisch"
            "fr" -> "Französisch"
            "es" -> "Spanisch"
            "it" -> "Italienisch"
            else -> null
        }
        val languageInstruction = if (langHint != null) {
            "Der Titel MUSS auf $langHint sein."
        } else {
            "Schreibe den Titel in derselben Sprache wie die Notiz."
        }
        // Input budget scales with the context window, clamped to 2000..8000 chars.
        val inputCap = (model.contextTokens * 2).coerceIn(2000, 8000)
        val result = runCatching {
            // Engine creation is inside runCatching, so a failing load also ends in null.
            ManaLlm(localFor(model)).generate(
                systemPrompt =
                    "Formuliere einen knappen, treffenden Titel für diese Sprachnotiz — höchstens sechs " +
                        "Wörter, ohne Anführungszeichen, ohne Punkt am Ende. $languageInstruction Antworte NUR " +
                        "mit dem Titel.",
                userText = transcript.take(inputCap),
                temperature = 0.3,
                maxTokens = 24,
                routing = LlmRouting.ON_DEVICE_ONLY,
            )
        }.getOrElse {
            // Cancellation and non-Exception throwables such as Errors are rethrown. Only ordinary
            // exceptions become null.
            if (it is CancellationException || it !is Exception) throw it
            return null
        }
        // Example: "\"Plan für Q3.\"" becomes Plan für Q3. Only the first line is kept, capped at
        // 80 characters.
        return result.text.trim().trim('"', '\'', '.')
            .lineSequence().firstOrNull()?.trim()?.take(80)?.ifBlank { null }
    }

    /** Runs a stored template [prompt] over [transcript] on [model]; null for blank input, a blank answer or on failure. */
    suspend fun generateFromTemplate(transcript: String, prompt: String, model: LocalLlmModel): String? {
        if (transcript.isBlank() || prompt.isBlank()) return null
        // For example, 2048 context tokens give 4096 characters, and 512 tokens give 1024, which
        // is raised to 2000.
        val inputCap = (model.contextTokens * 2).coerceIn(2000, 8000)
        val result = runCatching {
            ManaLlm(localFor(model)).generate(
                systemPrompt = prompt,
                userText = transcript.take(inputCap),
                temperature = 0.4,
                maxTokens = 512,
                routing = LlmRouting.ON_DEVICE_ONLY,
            )
        }.getOrElse {
            if (it is CancellationException || it !is Exception) throw it
            return null
        }
        return result.text.trim().ifBlank { null }
    }

    /** Closes all cached engines, ignoring failures, and clears the cache. */
    @Synchronized
    fun close() {
        // Each close is guarded so one failure does not skip the rest. Model managers stay cached.
        locals.values.forEach { runCatching { it.close() } }
        locals.clear()
    }
}
