package ev.mana.stt

import android.content.Context
import io.ktor.client.HttpClient
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Verwaltet genau ein Whisper-Modell der App: Status, Download (mit Fortschritt),
 * Löschung und Auslieferung einer [WhisperStt]-Instanz.
 *
 * @param model das verwaltete Modell.
 */
class SttModelManager(
    private val context: Context,
    private val http: HttpClient,
    val model: SttModel,
) {
    /**
     * This must be initialized before _state, because currentFileState() reads modelFile and
     * therefore appContext.
     */
    private val appContext = context.applicationContext
    private val downloader = SttModelDownloader(http)

    private val _state = MutableStateFlow<SttModelState>(currentFileState())
    val state: StateFlow<SttModelState> = _state.asStateFlow()

    private val modelFile: File get() = WhisperSttFactory.modelFile(appContext, model)

    private fun currentFileState(): SttModelState =
        if (modelFile.exists() && modelFile.length() > 0) SttModelState.Ready else SttModelState.NotDownloaded

    /** Liest den Zustand neu von der Platte (z. B. nach externem Löschen/Kopieren). */
    fun refresh() {
        // A running download is never overwritten. During a download only the `.part` file exists,
        // so reading the disk would report NotDownloaded.
        if (_state.value !is SttModelState.Downloading) _state.value = currentFileState()
    }

    /**
     * Lädt das Modell (falls noch nicht vorhanden) per Range-Resume, prüft ggf. die
     * SHA-256-Summe und aktualisiert den Zustand; Fehler landen als
     * [SttModelState.Failed] im Zustand.
     */
    suspend fun download(
        url: String = model.sourceUrl,
        headers: Map<String, String> = emptyMap(),
    ) {
        _state.value = SttModelState.Downloading(fraction = null, bytesRead = 0L, total = null)
        try {
            downloader.ensureModel(appContext, model, url = url, headers = headers, onProgress = { fraction, downloaded, total ->
                _state.value = SttModelState.Downloading(fraction, downloaded, total)
            })
            _state.value = SttModelState.Ready
        } catch (e: CancellationException) {
            // A cancelled download is no failure: the state goes back to the disk's, and the
            // cancellation reaches the caller.
            _state.value = currentFileState()
            throw e
        } catch (e: Throwable) {
            // Errors do not propagate to the caller. They only show up as Failed in the state.
            _state.value = SttModelState.Failed(e.message ?: "Download fehlgeschlagen.")
        }
    }

    /** Eine [WhisperStt]-Instanz für das verwaltete [model]. */
    fun stt(): WhisperStt = WhisperSttFactory.create(appContext, model)

    /** Löscht die Modelldatei von der Platte. */
    fun delete() {
        // Only the finished file is removed. A leftover `.part` file stays, and a later download
        // resumes from it.
        modelFile.delete()
        _state.value = SttModelState.NotDownloaded
    }
}
