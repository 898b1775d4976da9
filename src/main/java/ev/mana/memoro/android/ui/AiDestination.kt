/*
 * Shows the AI screen for its route and returns from it by popping the navigation back stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.AiScreen

internal class AiDestination(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // A new back lambda is built only when nav is a different controller instance.
        AiScreen(onBack = remember(nav) { { nav.popBackStack() } })
    }
}
