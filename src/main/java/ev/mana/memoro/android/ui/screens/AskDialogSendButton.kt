/*
 * Send button for the ask dialog: it submits the question via onAsk in the given scope, then
 * closes the dialog on success or shows an error.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ev.mana.memoro.android.data.AskResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Senden-Button des Frage-Dialogs. */
@Composable
fun AskDialogSendButton(
    scope: CoroutineScope,
    text: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onAsk: suspend (String) -> AskResult,
    onDismiss: () -> Unit,
) {
    // Whitespace-only text or a pending request disables sending.
    val canSend = !text.value.isBlank() && !busy.value
    // Not keyed on the state holders; text.value is read when the coroutine runs, so the latest
    // input is sent.
    val onSend: () -> Unit = remember(scope, onAsk, onDismiss) {
        {
            scope.launch {
                // Disables the button and shows "…" until the result arrives.
                busy.value = true
                error.value = null
                when (val r = onAsk(text.value)) {
                    is AskResult.Ok -> onDismiss()
                    is AskResult.InsufficientCredits ->
                        error.value = "Nicht genug Mana-Guthaben."
                    is AskResult.Failed -> error.value = "Fehlgeschlagen: ${r.message}"
                }
                busy.value = false
            }
        }
    }
    TextButton(onClick = onSend, enabled = canSend) {
        Text(if (busy.value) "…" else "Fragen")
    }
}
