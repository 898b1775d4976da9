/*
 * Renders a text button that launches the suspend replacement callback in the given coroutine
 * scope. It passes the values held in the dialog's shared states and uses the busy flag to block a
 * second run while one is still in progress.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm button of the find/replace dialog: runs the replacement, then closes the dialog.
@Composable
internal fun FindReplaceConfirmButton(
    scope: CoroutineScope,
    onApply: suspend (find: String, replace: String, caseSensitive: Boolean) -> Unit,
    onDismiss: () -> Unit,
    find: MutableState<String>,
    busy: MutableState<Boolean>,
    replace: MutableState<String>,
    caseSensitive: MutableState<Boolean>,
) {
    // A find text made only of whitespace keeps the button disabled, and so does a run that is
    // already in progress.
    val enabled = !find.value.isBlank() && !busy.value
    // The states' values are read when the click happens, so the current text reaches onApply even
    // though the remember keys leave the states out.
    val onClick: () -> Unit = remember(scope, onApply, onDismiss) {
        {
            scope.launch {
                busy.value = true
                try {
                    onApply(
                        find.value.trim(),
                        replace.value,
                        caseSensitive.value,
                    )
                    // This is skipped when onApply throws, but the finally block still clears busy
                    // so the button enables again.
                    onDismiss()
                } finally {
                    busy.value = false
                }
            }
        }
    }
    TextButton(onClick = onClick, enabled = enabled) {
        // An ellipsis replaces the label while busy.
        Text(if (busy.value) "…" else "Ersetzen")
    }
}
