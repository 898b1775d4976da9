/*
 * Draws the selection bar's Close icon, tinted with the color given at construction.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Close icon of the selection bar. */
internal class SelectionBarCloseIcon(
    private val onColor: Color,
) {
    @Composable
    operator fun invoke() {
        // The German contentDescription is the text that screen readers announce for this icon.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Auswahl beenden",
            tint = onColor,
        )
    }
}
