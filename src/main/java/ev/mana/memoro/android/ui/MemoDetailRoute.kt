/*
 * Opens the detail screen for the memo whose id is read from the back-stack entry's "id" argument,
 * with back popping the stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.MemoDetailScreen

@Composable
internal fun MemoDetailRoute(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavHostController) {
    // A missing arguments bundle or "id" key gives an empty string, so the screen must cope with
    // an empty memo id.
    val id = entry.arguments?.getString("id") ?: ""
    MemoDetailScreen(
        memoId = id,
        onBack = { nav.popBackStack() },
    )
}
