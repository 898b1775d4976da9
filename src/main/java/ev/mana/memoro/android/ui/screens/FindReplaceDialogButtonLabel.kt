/*
 * Label for the replace button: an ellipsis while busy, otherwise the German word for "replace".
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.findReplaceDialogButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "…" else "Ersetzen")
}
