/*
 * Renders the fixed German label "Jetzt hochladen" as text inside RowScope content, such as a
 * button's.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UploadButtonText() {
    Text("Jetzt hochladen")
}
