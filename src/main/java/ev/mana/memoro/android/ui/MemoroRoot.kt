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
import ev.mana.memoro.android.ui.screens.AboutScreen
import ev.mana.memoro.android.ui.screens.AccountManageScreen
import ev.mana.memoro.android.ui.screens.AccountScreen
import ev.mana.memoro.android.ui.screens.AiScreen
import ev.mana.memoro.android.ui.screens.FeedbackScreen
import ev.mana.memoro.android.ui.screens.JoinScreen
import ev.mana.memoro.android.ui.screens.LibraryScreen
import ev.mana.memoro.android.ui.screens.ManaScreen
import ev.mana.memoro.android.ui.screens.MemoScreen
import ev.mana.memoro.android.ui.screens.MemoriesScreen
import ev.mana.memoro.android.ui.screens.StatisticsScreen
import ev.mana.memoro.android.ui.screens.TemplatesScreen
import ev.mana.memoro.android.ui.screens.ThemeScreen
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
                    onMemoClick = onMemoClick,
                    onAccountClick = onAccountClick,
                    onMemoriesClick = onMemoriesClick,
                )
            }
            composable("memories") {
                MemoriesScreen(onBack = { nav.popBackStack() })
            }
            composable("account") {
                AccountScreen(onBack = { nav.popBackStack() })
            }
            composable("account-manage") {
                AccountManageScreen(onBack = { nav.popBackStack() })
            }
            composable("theme") {
                ThemeScreen(container = container, onBack = { nav.popBackStack() })
            }
            composable("feedback") {
                FeedbackScreen(onBack = { nav.popBackStack() })
            }
            composable("about") {
                AboutScreen(onBack = { nav.popBackStack() })
            }
            composable("ai") {
                AiScreen(onBack = { nav.popBackStack() })
            }
            composable("templates") {
                TemplatesScreen(onBack = { nav.popBackStack() })
            }
            composable("statistics") {
                StatisticsScreen(onBack = { nav.popBackStack() })
            }
            composable("mana") {
                ManaScreen(container = container, onBack = { nav.popBackStack() })
            }
            // A missing "id" argument reaches MemoScreen as an empty string, never null.
            composable("memo/{id}") {
                MemoScreen(
                    id = it.arguments?.getString("id").orEmpty(),
                    onBack = { nav.popBackStack() },
                )
            }
            // A missing "token" argument reaches JoinScreen as an empty string, never null.
            composable("join/{token}") {
                JoinScreen(
                    token = it.arguments?.getString("token").orEmpty(),
                    onBack = { nav.popBackStack() },
                )
            }
        }
    }
}
