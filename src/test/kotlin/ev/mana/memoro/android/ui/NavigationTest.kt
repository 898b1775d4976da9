/*
 * Walks MainActivity's routes under Robolectric with the StandIns rule. Each visit taps a row,
 * waits for a text that screen shows, taps Zurück, and waits for a text of the screen it returned
 * to. The compose rule starts empty, so the launched activity supplies the content. The signed-out
 * test checks that the account screen has no Statistik row, and the signed-in test syncs a memo so
 * that Memories and the memo screen have content.
 */
package ev.mana.memoro.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.memoro.android.StandIns
import ev.mana.memoro.android.gone
import ev.mana.memoro.android.seen
import ev.mana.memoro.android.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Every route of MemoroRoot opens its screen with its content from the stand-ins, and back returns. */
@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule val s = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * back defaults to "Standard-Memories", a row shown on the account screen, so the wait proves
     * the return landed there.
     */
    private fun visit(row: String, content: String, back: String = "Standard-Memories") {
        compose.tap(row)
        compose.seen(content)
        compose.tap("Zurück")
        compose.seen(back)
    }

    @Test
    fun signedOutAccountHasNoStatistics() {
        runBlocking { s.onboarded() }
        s.launch().use {
            compose.tap("Konto")
            compose.seen("Anmelden oder registrieren")
            assertTrue(compose.gone("Statistik"))
            compose.tap("Zurück")
            compose.seen("Deine Memos")
        }
    }

    @Test
    fun everyRouteOpensItsScreenAndBackReturns() {
        val title = runBlocking {
            s.onboarded()
            s.signUp()
            // The title is read before launch, so the memo's row in the library can be tapped by
            // it.
            s.container.repo.byId(s.syncedMemo())!!.displayTitle
        }
        s.launch().use {
            compose.tap("Konto")
            compose.seen("Standard-Memories")
            visit("E-Mail, Passwort, Abmelden", "Abmelden")
            visit("Aussehen", "Farbwelt")
            visit("Statistik", "Letzte 30 Tage")
            visit("Mana-Guthaben", "Guthaben: 0 Mana")
            visit("Feedback", "Senden")
            visit("Über Memoro", "Version")
            visit("KI-Einstellungen", "Transkription")
            visit("Standard-Memories", "Zusammenfassung", back = "KI-Einstellungen")
            // Leaves the account screen before tapping the Memories tab.
            compose.tap("Zurück")

            // Überblick shows as a memory of the synced memo, and opening it shows transcript
            // text.
            compose.tap("Memories")
            compose.seen("Überblick")
            compose.tap("Überblick")
            compose.seen("Redebeitrag")
            compose.tap("Zurück")
            compose.seen("Überblick")
            compose.tap("Zurück")

            compose.tap(title)
            compose.seen("Redebeitrag")
            compose.tap("Zurück")
            compose.seen("Deine Memos")
        }
    }
}
