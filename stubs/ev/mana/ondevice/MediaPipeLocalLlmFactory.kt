// Stand-in for the maker's ev.mana.ondevice library: where model bundles live and how a LocalLlm is
// opened from one. A run or test "places" a model by creating the file modelFile() names.
package ev.mana.ondevice

import android.content.Context
import ev.mana.llm.LocalLlm
import ev.mana.llm.LocalLlmModel
import java.io.File

object MediaPipeLocalLlmFactory {
    /** `<filesDir>/llm/<model.fileName>`; creates the `llm` directory if missing. */
    fun modelFile(context: Context, model: LocalLlmModel): File {
        val dir = File(context.filesDir, "llm").apply { mkdirs() }
        return File(dir, model.fileName)
    }

    /** Opens [model]; fails when its file is missing or empty. */
    fun create(context: Context, model: LocalLlmModel): LocalLlm {
        val file = modelFile(context, model)
        check(file.isFile && file.length() > 0) { "On-Device-Modell fehlt: ${file.absolutePath}" }
        return StandInLocalLlm(model, file)
    }
}
