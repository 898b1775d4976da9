/*
 * Launches MainActivity with view intents for the reset, verified and join paths, and with the
 * memo-id extra. Each test checks which screen or dialog the intent opens. Two tests recreate the
 * activity: one checks that an open dialog survives, the other that a handled link is not handled
 * again.
 */
package ev.mana.memoro.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.memoro.android.MainActivity
import ev.mana.memoro.android.StandIns
import ev.mana.memoro.android.gone
import ev.mana.memoro.android.seen
import ev.mana.memoro.android.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Deep links and the memo extra, through MainActivity's intent. */
@RunWith(AndroidJUnit4::class)
class DeepLinkTest {
    @get:Rule val s = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds a view intent for a path on the app's link host.
     */
    private fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.voicenotes.example$path"))

    @Test
    fun resetLinkOpensTheDialogOnlyWithAToken() {
        runBlocking { s.onboarded() }
        s.launch(link("/auth/reset?token=")).use {
            compose.seen("Deine Memos")
            // An empty token leaves the library in place and opens no dialog.
            assertTrue(compose.gone("Neues Passwort"))
        }
        s.launch(link("/auth/reset?token=abc")).use {
            compose.seen("Neues Passwort")
            // A rotation keeps the open dialog.
            it.recreate()
            compose.seen("Neues Passwort")
        }
    }

    @Test
    fun verifiedLinkConfirmsTheEmailOnce() {
        // This test never onboards, so the onboarding screen is what remains after the dialog.
        s.launch(link("/auth/verified")).use {
            compose.tap("Super, einloggen")
            // A rotation after the dismissal does not handle the link again.
            it.recreate()
            compose.seen("Weiter")
            // The confirmation dialog is not shown again after recreation.
            assertTrue(compose.gone("E-Mail bestätigt"))
        }
    }

    @Test
    fun joinLinkOpensTheJoinScreen() {
        s.servers.api.openSession("t0k3n", "Verein Nord", "Jana", "Saal 2")
        runBlocking { s.onboarded(); s.signUp() }
        s.launch(link("/join/t0k3n")).use {
            compose.seen("Verein Nord")
            compose.seen("Beitreten")
        }
    }

    @Test
    fun memoExtraOpensThatMemo() {
        val id = runBlocking { s.onboarded(); s.signUp(); s.syncedMemo() }
        // The extra alone, without a link, opens the synced memo's detail.
        s.launch(Intent().putExtra(MainActivity.EXTRA_MEMO_ID, id)).use { compose.seen("Redebeitrag") }
    }
}
