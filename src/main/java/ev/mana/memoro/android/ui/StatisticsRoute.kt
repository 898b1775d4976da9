/*
 * Shows the statistics screen without reading anything from the entry; its only wiring is a back
 * action that pops the navigation stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.StatisticsScreen

@Composable
internal fun StatisticsRoute(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavHostController) {
    StatisticsScreen(
        onBack = { nav.popBackStack() },
    )
}
