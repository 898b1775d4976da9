package ev.mana.stt

import android.content.Context
import java.io.File

/**
 * Tiny holder so callers can build a [WhisperStt] from a model + the
 * on-device model directory without knowing the file layout.
 */
object WhisperSttFactory {
    /** `<filesDir>/models/<model.fileName>`. Creates the `models` dir if missing. */
    fun modelFile(context: Context, model: SttModel): File {
        // mkdirs returns false when the directory already exists. The result is ignored, so an
        // existing directory is fine.
        val dir = File(context.filesDir, "models").apply { mkdirs() }
        return File(dir, model.fileName)
    }

    fun create(context: Context, model: SttModel, modelFile: File = modelFile(context, model)): WhisperStt =
        WhisperStt(context, model, modelFile)
}
