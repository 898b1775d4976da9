/*
 * Renders a section header item in the lazy list, using only the section's label.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ev.mana.ui.ManaSectionHeader

@Composable
internal fun LazyItemScope.SectionHeaderItem(section: MemoSection) {
    ManaSectionHeader(section.label)
}
