/*
 * Hosts the account management screen as a route and closes it by popping the navigation back
 * stack.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.AccountManageScreen

internal class AccountManageDestination(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        AccountManageScreen(onBack = remember(nav) { { nav.popBackStack() } })
    }
}
