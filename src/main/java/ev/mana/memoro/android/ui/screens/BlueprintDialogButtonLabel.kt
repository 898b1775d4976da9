/*
 * Shows the blueprint's name as a button label; the RowScope receiver restricts it to row content.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ev.mana.memoro.android.data.ServerBlueprint

@Composable
fun RowScope.blueprintDialogButtonLabel(bp: ServerBlueprint) {
    Text(bp.name)
}
