/*
 * Applies a blueprint by its id, marking busy meanwhile and clearing any earlier error, then
 * dismissing on success or storing a German error message.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState

import ev.mana.memoro.android.data.AskResult
import ev.mana.memoro.android.data.ServerBlueprint

suspend fun blueprintDialogApply(
    onApply: suspend (String) -> AskResult,
    bp: ServerBlueprint,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    // The error texts match the ask dialog's wording.
    when (val r = onApply(bp.id)) {
        is AskResult.Ok -> onDismiss()
        is AskResult.InsufficientCredits -> error.value = "Nicht genug Mana-Guthaben."
        is AskResult.Failed -> error.value = "Fehlgeschlagen: ${r.message}"
    }
    busy.value = false
}
