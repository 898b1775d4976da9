/*
 * Checks that onboarding runs on the first launch only. Its two steps lead to the empty library
 * and store the shown flag, and a second launch opens the library directly.
 */
package ev.mana.memoro.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.memoro.android.StandIns
import ev.mana.memoro.android.gone
import ev.mana.memoro.android.seen
import ev.mana.memoro.android.tap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** First start: onboarding, then the library; the second start goes straight to the library. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val s = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun onboardingLeadsToTheLibraryOnce() {
        s.launch().use {
            compose.seen("Sofort aufnehmen")
            compose.tap("Weiter")
            compose.tap("Los geht's")
            compose.seen("Deine Memos")
            // No memos exist yet, so the library shows its empty hint.
            compose.seen("Noch keine Memos. Tippe unten auf Aufnehmen.")
        }
        // The flag is persisted in settings, which is what the second launch reads.
        assertTrue(runBlocking { s.container.settings.onboardingShown.first() })
        s.launch().use {
            compose.seen("Deine Memos")
            // The onboarding button does not appear on the second launch.
            assertTrue(compose.gone("Weiter"))
        }
    }
}
