/*
 * Shows the about screen for a navigation route; its back action pops the top entry off the
 * controller's back stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.AboutScreen

internal class AboutDestination(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Keyed on nav, remember keeps one back lambda across recompositions instead of building a
        // new one each time.
        AboutScreen(onBack = remember(nav) { { nav.popBackStack() } })
    }
}
