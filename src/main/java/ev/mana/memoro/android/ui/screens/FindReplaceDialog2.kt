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
internal fun FindReplaceDialog2(
    scope: CoroutineScope,
    onApply: suspend (find: String, replace: String, caseSensitive: Boolean) -> Unit,
    onDismiss: () -> Unit,
    findDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    replaceDelegate: MutableState<String>,
    caseSensitiveDelegate: MutableState<Boolean>,
) {
    // Disabled while the find text is blank or a run is in progress, so a second tap cannot start
    // an overlapping replacement.
    val enabled = !findDelegate.value.isBlank() && !busyDelegate.value
    val onClick: () -> Unit = remember(scope, onApply, onDismiss) {
        {
            // The states are read when the click runs, so the current text is used without
            // recreating the lambda.
            scope.launch {
                busyDelegate.value = true
                try {
                    onApply(
                        findDelegate.value.trim(),
                        replaceDelegate.value,
                        caseSensitiveDelegate.value,
                    )
                    // The dialog closes only after onApply returns. If onApply throws, the dialog
                    // stays open and finally still clears busy.
                    onDismiss()
                } finally {
                    busyDelegate.value = false
                }
            }
        }
    }
    TextButton(onClick = onClick, enabled = enabled) {
        Text(if (busyDelegate.value) "…" else "Ersetzen")
    }
}
