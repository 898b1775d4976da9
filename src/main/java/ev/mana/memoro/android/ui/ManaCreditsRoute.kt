/*
 * Shows the credits screen from the ev.mana.ui library, passing it the credits session held by the
 * app container and popping the stack on back.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.di.AppContainer
import ev.mana.ui.ManaCreditsScreen

@Composable
internal fun ManaCreditsRoute(scope: AnimatedContentScope, entry: NavBackStackEntry, container: AppContainer, nav: NavHostController) {
    // The session comes from the container rather than from route arguments.
    ManaCreditsScreen(
        session = container.credits,
        onBack = { nav.popBackStack() },
    )
}
