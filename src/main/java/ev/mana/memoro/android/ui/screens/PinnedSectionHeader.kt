/*
 * Draws the collapsible "Angepinnt" section header. Its expanded flag comes from the shared
 * MutableState, and toggling the header inverts that state.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ev.mana.ui.ManaSectionHeader

@Composable
internal fun LazyItemScope.PinnedSectionHeader(pinnedExpanded: MutableState<Boolean>) {
    val expanded = pinnedExpanded.value
    // Reads the state at click time rather than the captured expanded copy, so each tap inverts
    // the latest value.
    val toggle = remember { { pinnedExpanded.value = !pinnedExpanded.value } }
    ManaSectionHeader("Angepinnt", collapsible = true, expanded = expanded, onToggle = toggle)
}
