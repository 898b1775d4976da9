package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.memoro.android.mana.ManaTransparencySection
import ev.mana.ui.ManaTopBar

/** App-Name, installierte Version und die Liste der offenen Projekte, auf denen Memoro läuft. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // A failed lookup or a manifest without versionName shows "unbekannt".
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Über Memoro", onBack = onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text("Memoro", style = MaterialTheme.typography.titleLarge)
            Text(
                "Version ${version ?: "unbekannt"}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            ManaTransparencySection()
            Spacer(Modifier.height(28.dp))
        }
    }
}
