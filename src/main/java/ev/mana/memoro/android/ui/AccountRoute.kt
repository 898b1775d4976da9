/*
 * Connects the account screen to navigation: back pops the stack, and every other action pushes a
 * fixed route string such as "theme" or "account-manage", which must match a destination
 * registered on the same controller.
 */
package ev.mana.memoro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.memoro.android.ui.screens.AccountScreen

@Composable
internal fun AccountRoute(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavHostController) {
    // Navigation happens only when the screen invokes one of these callbacks, not during
    // composition.
    AccountScreen(
        onBack = { nav.popBackStack() },
        onManage = { nav.navigate("account-manage") },
        onTheme = { nav.navigate("theme") },
        onStatistics = { nav.navigate("statistics") },
        onMana = { nav.navigate("mana") },
        onFeedback = { nav.navigate("feedback") },
        onAbout = { nav.navigate("about") },
        onAi = { nav.navigate("ai") },
        onTemplates = { nav.navigate("templates") },
    )
}
