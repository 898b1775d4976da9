/*
 * Hosts the memories list, where choosing a memo pushes a detail route built from its id and back
 * pops the stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.MemoriesScreen

@Composable
internal fun MemoriesRoute(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavHostController) {
    MemoriesScreen(
        onOpenMemo = { id -> nav.navigate("memo/$id") },
        onBack = { nav.popBackStack() },
    )
}
