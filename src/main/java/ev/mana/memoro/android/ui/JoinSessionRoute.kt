/*
 * Opens the join-session screen for the token carried in the back-stack entry's arguments, with
 * back popping the navigation stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.JoinSessionScreen

@Composable
internal fun JoinSessionRoute(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavHostController) {
    // A missing arguments bundle or an absent "token" key both give an empty string, so the screen
    // receives an empty token, never null.
    val token = entry.arguments?.getString("token") ?: ""
    JoinSessionScreen(
        token = token,
        onBack = { nav.popBackStack() },
    )
}
