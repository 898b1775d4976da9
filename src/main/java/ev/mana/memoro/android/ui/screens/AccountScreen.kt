package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.memoro.android.MemoroApp
import ev.mana.ui.ManaSettingsSection
import ev.mana.ui.ManaSettingsSectionSpacer
import ev.mana.ui.ManaTopBar

/**
 * Konto-Übersicht: Einstiege in Konto, Aussehen, Statistik, Guthaben, Feedback, Über sowie KI und
 * Memories. Jeder Callback öffnet die zugehörige Seite; die Defaults lassen MemoroRoot mit onBack allein auskommen.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onManage: () -> Unit = {},
    onTheme: () -> Unit = {},
    onStatistics: () -> Unit = {},
    onMana: () -> Unit = {},
    onFeedback: () -> Unit = {},
    onAbout: () -> Unit = {},
    onAi: () -> Unit = {},
    onTemplates: () -> Unit = {},
) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as MemoroApp).container }
    // Null until the stored session is loaded, so the guest rows show for that first moment.
    val session by container.auth.session.collectAsState(initial = null)
    val signedIn = session != null

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Konto", onBack = onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            ManaSettingsSectionSpacer()
            ManaSettingsSection(
                icon = Icons.Filled.Person,
                header = "Einstellungen",
                footer = session?.let { "Angemeldet als ${it.email}" } ?: "Nicht angemeldet",
            ) {
                AccountScreenSettings(
                    onOpenManage = onManage,
                    signedIn = signedIn,
                    onOpenTheme = onTheme,
                    onOpenStatistics = onStatistics,
                    onOpenMana = onMana,
                    onOpenFeedback = onFeedback,
                    onOpenAbout = onAbout,
                )
            }
            ManaSettingsSectionSpacer()
            ManaSettingsSection(
                icon = Icons.Filled.AutoAwesome,
                header = "KI & Memories",
            ) {
                AccountScreenAi(onOpenAi = onAi, onOpenTemplates = onTemplates)
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
