/*
 * Renders the fixed German label "Fragen"; the RowScope receiver allows calls only within row
 * content.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.QuestionsButtonText() {
    Text("Fragen")
}
