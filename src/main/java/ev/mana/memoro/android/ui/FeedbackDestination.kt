/*
 * Displays the feedback screen as a navigation destination whose back action pops the current
 * entry.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.FeedbackScreen

internal class FeedbackDestination(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Remembering the lambda gives the screen a stable onBack, so it is not recreated on every
        // recomposition.
        FeedbackScreen(onBack = remember(nav) { { nav.popBackStack() } })
    }
}
