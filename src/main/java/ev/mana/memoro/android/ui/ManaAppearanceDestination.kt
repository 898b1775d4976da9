/*
 * Shows the appearance screen bound to the container's theme store, and returns to the prior route
 * by popping the back stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.di.AppContainer
import ev.mana.ui.ManaAppearanceScreen

internal class ManaAppearanceDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        ManaAppearanceScreen(
            store = container.themeStore,
            onBack = remember(nav) { { nav.popBackStack() } },
        )
    }
}
