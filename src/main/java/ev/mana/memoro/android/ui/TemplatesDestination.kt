/*
 * Presents the templates screen as a route whose back action pops the navigation back stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.TemplatesScreen

internal class TemplatesDestination(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // The remembered lambda is reused for as long as the same nav controller is passed in.
        TemplatesScreen(onBack = remember(nav) { { nav.popBackStack() } })
    }
}
