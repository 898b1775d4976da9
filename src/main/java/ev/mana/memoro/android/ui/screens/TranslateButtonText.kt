/*
 * Renders the fixed German label "Übersetzen"; it can only be called inside a RowScope, such as
 * button content.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TranslateButtonText() {
    Text("Übersetzen")
}
