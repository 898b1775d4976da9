/*
 * Two settings navigation rows with the AutoAwesome icon and a divider between them. The first
 * opens the AI settings, and the second, titled from MemoroStrings.memoriesTitle, opens templates.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.runtime.Composable
import ev.mana.memoro.android.i18n.MemoroStrings
import ev.mana.ui.ManaSettingsNavRow
import ev.mana.ui.ManaSettingsRowDivider

@Composable
internal fun AccountScreenAi(
    onOpenAi: () -> Unit,
    onOpenTemplates: () -> Unit,
) {
    ManaSettingsNavRow(Icons.Filled.AutoAwesome, "KI-Einstellungen", onOpenAi, "Modelle & Genauigkeit")
    ManaSettingsRowDivider()
    ManaSettingsNavRow(Icons.Filled.AutoAwesome, MemoroStrings.memoriesTitle, onOpenTemplates, "Rezepte anlegen, abonnieren & verwalten")
}
