// Stand-in for the maker's ev.mana.ondevice library: download state, HTTP download, deletion and
// loading of one on-device LLM model file.
package ev.mana.ondevice

import android.content.Context
import ev.mana.llm.LocalLlm
import ev.mana.llm.LocalLlmModel
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** [backend] is kept for callers; the stand-in engine runs no backend. */
class OnDeviceModelManager(
    context: Context,
    private val http: HttpClient,
    val model: LocalLlmModel,
    val backend: MediaPipeBackend,
) {
    private val appContext = context.applicationContext
    private val modelFile: File get() = MediaPipeLocalLlmFactory.modelFile(appContext, model)

    private val _state = MutableStateFlow(fileState())
    val state: StateFlow<OnDeviceModelState> = _state.asStateFlow()

    /**
     * Any non-empty file at the model path counts as Ready. The StandInLocalLlm that llm() opens
     * never parses the bytes, so a file that is not a valid bundle still loads and answers here,
     * unlike MediaPipe's LLM inference, which loads the .task bundle and fails on one it cannot
     * read.
     */
    private fun fileState(): OnDeviceModelState =
        if (modelFile.isFile && modelFile.length() > 0) OnDeviceModelState.Ready else OnDeviceModelState.NotDownloaded

    /** Loads the model; throws when its file is not on the device. */
    fun llm(): LocalLlm = MediaPipeLocalLlmFactory.create(appContext, model)

    /**
     * Downloads [url] into the model file (through a `.part` file, replaced only when complete).
     * Failures end up as [OnDeviceModelState.Failed], not as exceptions.
     */
    suspend fun download(url: String) {
        _state.value = OnDeviceModelState.Downloading(null)
        val target = modelFile
        val part = File(target.parentFile, target.name + ".part")
        try {
            withContext(Dispatchers.IO) {
                http.prepareGet(url).execute { response ->
                    if (!response.status.isSuccess()) throw IOException("HTTP ${response.status.value} für $url")
                    val total = response.contentLength()
                    var read = 0L
                    part.outputStream().use { out ->
                        val input = response.bodyAsChannel().toInputStream()
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            read += n
                            _state.value = OnDeviceModelState.Downloading(total?.takeIf { it > 0 }?.let { read.toDouble() / it })
                        }
                    }
                    if (read == 0L) throw IOException("Leere Antwort von $url")
                    if (total != null && read != total) throw IOException("Download unvollständig ($read von $total Bytes)")
                }
                if (!part.renameTo(target)) {
                    part.copyTo(target, overwrite = true)
                    part.delete()
                }
            }
            _state.value = OnDeviceModelState.Ready
        } catch (e: CancellationException) {
            part.delete()
            _state.value = fileState()
            throw e
        } catch (e: Exception) {
            part.delete()
            _state.value = OnDeviceModelState.Failed("Download fehlgeschlagen: ${e.message ?: e::class.simpleName}")
        }
    }

    /** Deletes the model file. */
    fun delete() {
        modelFile.delete()
        _state.value = OnDeviceModelState.NotDownloaded
    }
}
