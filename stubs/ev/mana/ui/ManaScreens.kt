// Stand-in for the maker's ev.mana.ui library: the shared screens every app of the maker offers
// (appearance, Mana credit balance).
package ev.mana.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthException
import ev.mana.core.services.CreditsClient
import ev.mana.tokens.ManaTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Mode (System/Hell/Dunkel) and colour world, each stored in [store] as soon as it is tapped. */
@Composable
fun ManaAppearanceScreen(store: ManaThemeStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val mode by store.mode.collectAsState(initial = null)
    val themeId by store.themeId.collectAsState(initial = null)
    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Aussehen", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ManaSettingsSectionSpacer()
            ManaSettingsSection(icon = Icons.Filled.BrightnessAuto, header = "Modus", footer = "„System“ folgt der Einstellung des Geräts.") {
                ManaThemeMode.entries.forEachIndexed { i, m ->
                    if (i > 0) ManaSettingsRowDivider()
                    ManaSettingsRow(
                        icon = when (m) {
                            ManaThemeMode.SYSTEM -> Icons.Filled.BrightnessAuto
                            ManaThemeMode.LIGHT -> Icons.Filled.LightMode
                            ManaThemeMode.DARK -> Icons.Filled.DarkMode
                        },
                        title = m.label,
                        subtitle = null,
                        selected = m == mode,
                        onClick = { scope.launch { store.setMode(m) } },
                    )
                }
            }
            ManaSettingsSectionSpacer()
            ManaSettingsSection(icon = Icons.Filled.Palette, header = "Farbwelt") {
                ManaTheme.entries.forEachIndexed { i, t ->
                    if (i > 0) ManaSettingsRowDivider()
                    val selected = t.id == themeId
                    ManaRowFrame(
                        modifier = Modifier.selectable(selected = selected, role = Role.RadioButton) {
                            scope.launch { store.setThemeId(t.id) }
                        },
                        leading = { Box(Modifier.size(24.dp).background(Color(t.seed), CircleShape)) },
                        title = t.label,
                        subtitle = null,
                    ) {
                        if (selected) Icon(Icons.Filled.CheckCircle, contentDescription = "ausgewählt", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/** The signed-in user's Mana balance from [session]; signed out it asks to sign in. */
@Composable
fun ManaCreditsScreen(session: CreditsClient, onBack: () -> Unit) {
    var balance by remember { mutableStateOf<Int?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(session, attempt) {
        error = null
        try {
            balance = session.balance()
        } catch (e: CancellationException) {
            throw e
        } catch (e: AuthException) {
            error = "Zum Anzeigen anmelden."
        } catch (e: Exception) {
            error = e.message ?: "Guthaben nicht abrufbar."
        }
    }
    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Mana-Guthaben", onBack = onBack)
        Column(Modifier.padding(horizontal = 16.dp)) {
            ManaSettingsSectionSpacer()
            ManaSettingsSection(icon = Icons.Filled.Bolt, header = "Guthaben") {
                Column(Modifier.padding(16.dp)) {
                    val b = balance
                    val err = error
                    when {
                        err != null -> {
                            Text(err, color = MaterialTheme.colorScheme.error)
                            TextButton(onClick = { attempt++ }) { Text("Erneut versuchen") }
                        }
                        b != null -> Text("Guthaben: $b Mana", style = MaterialTheme.typography.titleLarge)
                        else -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                    }
                }
            }
        }
    }
}
