/*
 * Lazy-list item renderer that takes an index and shows that track's display name as medium body
 * text.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ev.mana.memoro.android.data.SessionTrackInfo

private class LobbyTrackItem(private val items: List<SessionTrackInfo>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val t = items[index]
        Text(t.displayName, style = MaterialTheme.typography.bodyMedium)
    }
}
