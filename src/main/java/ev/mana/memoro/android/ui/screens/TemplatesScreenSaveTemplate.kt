/*
 * Saves the trimmed editor draft either as a new template, when editingId is null, or as an edit
 * of that id, and then closes the editor. busy is set around the repository call, and a failure's
 * message goes into error.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import ev.mana.memoro.android.di.AppContainer

private suspend fun saveTemplate(
    container: AppContainer,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    draftName: MutableState<TextFieldValue>,
    draftPrompt: MutableState<TextFieldValue>,
    editingId: MutableState<String?>,
    showEditor: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    val name = draftName.value.text.trim()
    val prompt = draftPrompt.value.text.trim()
    val id = editingId.value
    runCatching {
        if (id == null) container.repo.addTemplate(name, prompt) else container.repo.editTemplate(id, name, prompt)
    }.onFailure { error.value = it.message }
    busy.value = false
    // The editor closes even after a failure, so any error message appears with the editor hidden.
    showEditor.value = false
}
