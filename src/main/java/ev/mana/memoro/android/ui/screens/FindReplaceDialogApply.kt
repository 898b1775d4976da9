/*
 * Runs find-and-replace with the current search, replacement and case flag, setting busy during
 * the call and dismissing once it returns.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState

suspend fun findReplaceDialogApply(
    onApply: suspend (String, String, Boolean) -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    find: MutableState<String>,
    replace: MutableState<String>,
    caseSensitive: MutableState<Boolean>,
) {
    busy.value = true
    onApply(find.value, replace.value, caseSensitive.value)
    busy.value = false
    onDismiss()
}
