package ev.mana.memoro.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Smartphone

import ev.mana.ui.ManaOnboardingPage
import ev.mana.ui.ManaOnboardingRow

/** Memoro's brand string for onboarding. */
const val MemoroOnboardingBrand = "Memoro"

/**
 * Memoro's onboarding slides, each a list of icon rows.
 */
val MemoroOnboardingPages: List<ManaOnboardingPage> = listOf(
    ManaOnboardingPage(
        title = "Sprachmemos, die dir gehören",
        rows = listOf(
            ManaOnboardingRow("Sofort aufnehmen", "Jederzeit, auch ohne Konto.", Icons.Filled.Mic),
            ManaOnboardingRow(
                "Erst auf dem Gerät",
                "Aufnahmen bleiben zuerst bei dir.",
                Icons.Filled.Smartphone,
            ),
            ManaOnboardingRow(
                "Nicht bei Big Tech",
                "Transkribiert auf Vereins-Infrastruktur.",
                Icons.Filled.Shield,
            ),
        ),
    ),
    ManaOnboardingPage(
        title = "Aufnehmen, verstehen, finden",
        rows = listOf(
            ManaOnboardingRow(
                "Automatisch verschriftlicht",
                "Mit Überschrift, durchsuchbar.",
                Icons.Filled.Article,
            ),
            ManaOnboardingRow(
                "Ordnen",
                "Anpinnen, taggen, Vorlagen anwenden.",
                Icons.Filled.FormatListBulleted,
            ),
            ManaOnboardingRow(
                "Fragen & übersetzen",
                "Frag dein Memo oder übersetze es.",
                Icons.Filled.AutoAwesome,
            ),
        ),
    ),
)
