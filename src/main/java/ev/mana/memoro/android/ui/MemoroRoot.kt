package ev.mana.memoro.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.ui.screens.LibraryScreen
import ev.mana.ui.ManaNavHost

/**
 * Root composable that hosts every screen in one nav graph, starting at "library". A non-null
 * startMemoId or startJoinToken opens that memo or join screen on top of it.
 */
@Composable
fun MemoroRoot(
    startMemoId: String? = null,
    onMemoConsumed: () -> Unit = {},
    startJoinToken: String? = null,
    onJoinConsumed: () -> Unit = {},
) {
    val nav = rememberNavController()
    val context = LocalContext.current
    // The cast throws if the application class is not MemoroApp. remember keeps the same container
    // across recompositions.
    val container = remember { (context.applicationContext as MemoroApp).container }

    Scaffold { padding ->
        ManaNavHost(
            navController = nav,
            startDestination = "library",
            modifier = Modifier.padding(padding),
        ) {
            composable("library") {
                // Keyed on nav so the screen gets the same lambda instances on each recomposition.
                val onMemoClick = remember(nav) { { id: String -> nav.navigate("memo/$id") } }
                val onAccountClick = remember(nav) { { nav.navigate("account") } }
                val onMemoriesClick = remember(nav) { { nav.navigate("memories") } }
                LibraryScreen(
                    onOpen = onMemoClick,
                    onOpenAccount = onAccountClick,
                    onOpenMemories = onMemoriesClick,
                )
            }
            composable("memories") { MemoriesRoute(this, it, nav) }
            composable("account") { AccountRoute(this, it, nav) }
            composable("account-manage") { with(AccountManageDestination(nav)) { invoke(it) } }
            composable("theme") { with(ManaAppearanceDestination(container, nav)) { invoke(it) } }
            composable("feedback") { with(FeedbackDestination(nav)) { invoke(it) } }
            composable("about") { with(AboutDestination(nav)) { invoke(it) } }
            composable("ai") { with(AiDestination(nav)) { invoke(it) } }
            composable("templates") { with(TemplatesDestination(nav)) { invoke(it) } }
            composable("statistics") { StatisticsRoute(this, it, nav) }
            composable("mana") { ManaCreditsRoute(this, it, container, nav) }
            // A missing "id" argument reaches the memo screen as an empty string, never null.
            composable("memo/{id}") { MemoDetailRoute(this, it, nav) }
            // A missing "token" argument reaches the join screen as an empty string, never null.
            composable("join/{token}") { JoinSessionRoute(this, it, nav) }
        }
        // After the nav host, so its graph is set (Scaffold composes its content later than the
        // code around it).
        // Runs again only when startMemoId changes. Calling onMemoConsumed after navigating lets the
        // caller reset it to null, so the same id arriving later still triggers navigation.
        LaunchedEffect(startMemoId) {
            if (startMemoId != null) {
                nav.navigate("memo/$startMemoId")
                onMemoConsumed()
            }
        }
        // Same handling as startMemoId: navigate, then report the token consumed so a later identical
        // token still takes effect.
        LaunchedEffect(startJoinToken) {
            if (startJoinToken != null) {
                nav.navigate("join/$startJoinToken")
                onJoinConsumed()
            }
        }
    }
}
