/*
 * Shows one text field prefilled with the current title and passes the typed text to onConfirm
 * exactly as entered, without trimming it.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Rename a memo. The field starts with [currentTitle]; a blank name is passed on (it clears the name). */
@Composable
fun RenameDialog(currentTitle: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Keyed on currentTitle, so if the title changes while the dialog is open, the field resets to
    // the new title and any typed text is lost.
    var text by remember(currentTitle) { mutableStateOf(currentTitle) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Umbenennen") },
        text = {
            OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Titel") }, singleLine = true)
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text("Speichern") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )
}
