/*
 * Account settings list built from navigation rows with dividers between them; each row only calls
 * the callback passed in for it. The signedIn flag sets the account row's subtitle and decides
 * whether the Statistik row appears. Guests see five rows and signed-in users six.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import ev.mana.ui.ManaSettingsNavRow
import ev.mana.ui.ManaSettingsRowDivider

@Composable
internal fun AccountScreenSettings(
    onOpenManage: () -> Unit,
    signedIn: Boolean,
    onOpenTheme: () -> Unit,
    // Only surfaced for signed-in users.
    onOpenStatistics: () -> Unit,
    // Opens the Mana-Guthaben (credit balance) surface.
    onOpenMana: () -> Unit,
    // Opens the Feedback surface.
    onOpenFeedback: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    // Guests get a sign-in or registration hint; signed-in users get account details.
    ManaSettingsNavRow(Icons.Filled.Person, "Konto", onOpenManage, if (signedIn) "E-Mail, Passwort, Abmelden" else "Anmelden oder registrieren")
    ManaSettingsRowDivider()
    ManaSettingsNavRow(Icons.Filled.Palette, "Aussehen", onOpenTheme, "Modus & Farbwelt")
    // Statistik row — signed-in only.
    if (signedIn) {
        // The divider sits inside the condition, so a hidden Statistik row leaves no doubled
        // divider between Aussehen and Mana-Guthaben.
        ManaSettingsRowDivider()
        ManaSettingsNavRow(Icons.Filled.BarChart, "Statistik", onOpenStatistics)
    }
    ManaSettingsRowDivider()
    ManaSettingsNavRow(Icons.Filled.Bolt, "Mana-Guthaben", onOpenMana)
    ManaSettingsRowDivider()
    // Feedback is shown to guests too.
    ManaSettingsNavRow(Icons.Filled.ChatBubbleOutline, "Feedback", onOpenFeedback)
    ManaSettingsRowDivider()
    // Last row, with no divider after it.
    ManaSettingsNavRow(Icons.Filled.Info, "Über Memoro", onOpenAbout)
}
