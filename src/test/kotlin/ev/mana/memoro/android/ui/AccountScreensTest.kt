package ev.mana.memoro.android.ui

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import ev.mana.core.auth.StoredTokens
import ev.mana.llm.LocalLlmModel
import ev.mana.memoro.android.StandIns
import ev.mana.memoro.android.data.TranscriptionPreference
import ev.mana.memoro.android.di.AppContainer
import ev.mana.memoro.android.gone
import ev.mana.memoro.android.seen
import ev.mana.memoro.android.tap
import ev.mana.ondevice.MediaPipeLocalLlmFactory
import ev.mana.stt.SttModel
import ev.mana.stt.WhisperSttFactory
import ev.mana.ui.ManaThemeMode
import ev.mana.ui.ManaTokenStore
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.takeFrom
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetSocketAddress

/** The account area and the settings screens, each through MainActivity against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class AccountScreensTest {
    @get:Rule val s = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    private val mail = "anna@example.org"
    /**
     * Matches a node that both accepts text and shows the label. It waits for that node to exist,
     * because fields often appear only after a navigation, then replaces all of its text.
     */
    private fun type(label: String, text: String) = (hasSetTextAction() and hasText(label)).let { field ->
        until { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performTextReplacement(text)
    }
    /**
     * A ten-second wait shared by the helpers here. A check that is still false when the time runs
     * out fails the test.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000, check)
    /**
     * True only when a node described as Konto shows these initials. It is asserted false before
     * sign-in and awaited after sign-in.
     */
    private fun avatarShows(initials: String) = compose.onAllNodes(hasContentDescription("Konto") and hasText(initials)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun registerSignOutRefusedSignInResetRequestAndMigration() {
        // The guest memo is saved before launch, so the registration prompt has exactly one local
        // memo to offer.
        val guest = runBlocking { s.onboarded(); s.container.repo.saveRecording(s.speech(2.0, 0.5 to 1.5), 2) }
        s.launch().use {
            compose.seen("Deine Memos")
            assertFalse(avatarShows("A"))
            compose.tap("Konto"); compose.tap("Anmelden oder registrieren")
            type("E-Mail", mail); type("Passwort", "geheim123"); compose.tap("Registrieren")
            // Registering while a local memo exists brings up the migration prompt with its count.
            compose.seen("1 Memos liegen nur auf diesem Gerät")
            compose.onNodeWithText(mail).assertExists()
            compose.tap("Nach Ev migrieren")
            compose.seen("Hochgeladen.")
            // Migration uploaded the guest memo, so it now has a server id.
            assertNotNull(runBlocking { s.container.repo.byId(guest)!!.serverId })

            compose.tap("Abmelden")
            // A wrong password is refused with an error message instead of signing in.
            type("Passwort", "falsch12"); compose.tap("Anmelden")
            compose.seen("E-Mail oder Passwort ist falsch.")
            compose.tap("Passwort vergessen?")
            // A single space counts as blank, so the send button stays disabled.
            type("E-Mail für den Link", " ")
            compose.onNodeWithText("Link senden").assertIsNotEnabled()
            type("E-Mail für den Link", mail); compose.tap("Link senden")
            compose.seen("Wir haben dir einen Link zum Zurücksetzen geschickt.")
            assertNotNull(s.servers.backend.resetTokenFor(mail))

            type("Passwort", "geheim123"); compose.tap("Anmelden")
            compose.seen("Angemeldet als")
            // The only local memo has already been migrated, so signing in again no longer offers
            // migration.
            assertTrue(compose.gone("Nach Ev migrieren"))
            compose.tap("Zurück")
            compose.seen("Angemeldet als $mail")
            compose.tap("Zurück")
            // Back on the library, the avatar shows the signed-in initials.
            until { avatarShows("A") }
        }
    }

    @Test
    fun keepingGuestMemosLocalEndsThePrompt() {
        // Signing up after the save leaves a guest memo on the device for the prompt to ask about.
        val guest = runBlocking { s.onboarded(); s.container.repo.saveRecording(s.speech(2.0, 0.5 to 1.5), 2).also { s.signUp() } }
        s.launch().use {
            compose.tap("Konto"); compose.tap("E-Mail, Passwort, Abmelden")
            compose.tap("Lokal behalten")
            compose.seen("Lokal behalten.")
            compose.tap("Zurück"); compose.tap("E-Mail, Passwort, Abmelden")
            compose.seen(mail)
            // Choosing to keep memos local ends the prompt: reopening the screen shows the address
            // but no keep button.
            assertTrue(compose.gone("Lokal behalten"))
        }
        val memo = runBlocking { s.container.repo.byId(guest)!! }
        // The memo is flagged local-only and was never uploaded.
        assertTrue(memo.isLocalOnly && memo.serverId == null)
    }

    @Test
    fun resetLinkSetsTheNewPasswordOnlyWithItsToken() {
        val token = runBlocking {
            s.onboarded(); s.signUp(); s.container.auth.requestPasswordReset(mail, "https://app.voicenotes.example/auth/reset")
            s.servers.backend.resetTokenFor(mail)!!
        }
        fun link(t: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.voicenotes.example/auth/reset?token=$t"))
        // A wrong token comes first, then the real one. The same dialog saves only with the valid
        // token.
        for (t in listOf("falsch", token)) s.launch(link(t)).use {
            type("Passwort (mind. 6 Zeichen)", "neues123"); compose.tap("Speichern")
            compose.seen(if (t == token) "Passwort geändert." else "Der Link ist ungültig oder abgelaufen.")
        }
        // Signing in with the new password shows that the change reached the backend.
        runBlocking { s.container.auth.signOut(); s.container.auth.signIn(mail, "neues123") }
        assertEquals(mail, runBlocking { s.container.auth.currentEmail() })
    }

    @Test
    fun statisticsAndCreditsFollowTheSession() {
        val words = runBlocking {
            s.onboarded(); s.signUp()
            // Counts the synced memo's words as non-blank pieces between whitespace, which is the
            // figure the statistics screen must show.
            s.container.repo.byId(s.syncedMemo())!!.transcript!!.split(Regex("\\s+")).count { it.isNotBlank() }
        }
        s.launch().use {
            compose.tap("Konto"); compose.tap("Statistik")
            compose.seen("Wörter pro Memo")
            assertTrue(compose.onAllNodesWithText("$words").fetchSemanticsNodes().isNotEmpty())
            compose.tap("Zurück"); compose.tap("Mana-Guthaben")
            // A fresh account has zero credits.
            compose.seen("Guthaben: 0 Mana")
            compose.tap("Zurück"); compose.tap("E-Mail, Passwort, Abmelden"); compose.tap("Abmelden")
            until { compose.gone("Abmelden") } // the sign-out runs in the screen's scope
            compose.tap("Zurück")
            compose.seen("Nicht angemeldet")
            // Once signed out, the statistics entry is hidden and the credits screen asks the user
            // to sign in.
            assertTrue(compose.gone("Statistik"))
            compose.tap("Mana-Guthaben")
            compose.seen("Zum Anzeigen anmelden.")
        }
    }

    @Test
    fun themeSurvivesARelaunchAndThePassIsAskedAtStart() {
        val ben = s.servers.backend.register("ben@example.org", "geheim123")
        runBlocking {
            // Tokens are stored before the container is built, so its start already sees a
            // signed-in user.
            ManaTokenStore(s.app).write(StoredTokens(ben.accessToken, ben.refreshToken, Long.MAX_VALUE, ben.userId, ben.email))
            s.onboarded() // builds the container, whose start asks for the pass
        }
        val store = s.container.themeStore
        s.launch().use {
            compose.tap("Konto"); compose.tap("Modus & Farbwelt"); compose.tap("Dunkel"); compose.tap("Ozean")
            // Waits until the theme store itself holds dark mode and the ocean theme, not just the
            // screen.
            until { runBlocking { store.mode.first() == ManaThemeMode.DARK && store.themeId.first() == "ocean" } }
        }
        s.launch().use {
            compose.tap("Konto"); compose.tap("Modus & Farbwelt")
            // After a relaunch both choices show as selected, so they were read back from the
            // store.
            until { listOf("Dunkel", "Ozean").all { compose.onAllNodes(hasText(it) and isSelected()).fetchSemanticsNodes().isNotEmpty() } }
        }
        // Two launches still produce a single pass request, made for the stored user.
        assertEquals(listOf(ben.userId), s.servers.backend.themePassAsks)
    }

    @Test
    fun feedbackIsSentWithAppAndVersionAndAboutExpands() {
        runBlocking { s.onboarded() }
        s.launch().use {
            compose.tap("Konto"); compose.tap("Feedback")
            // Send stays disabled until some text is entered.
            compose.onNodeWithText("Senden").assertIsNotEnabled()
            type("Dein Feedback", "Die Suche fehlt.")
            compose.tap("Senden")
            compose.seen("Danke für dein Feedback!")
            compose.tap("Zurück"); compose.tap("Über Memoro")
            compose.seen("Version 0.1.0")
            compose.tap("Danke & Transparenz")
            listOf("Frameworks", "Bibliotheken", "Dienste (selbst gehostet)", "Bewusst externe Dienste").forEach { compose.seen(it) }
        }
        val f = s.servers.backend.feedback.single()
        // Only onboarded and never signed in, so the feedback carries no user id.
        assertEquals(listOf("memoro", "0.1.0", "Die Suche fehlt.", null), listOf(f.appName, f.appVersion, f.message, f.userId))
    }

    @Test
    fun aiPlaceReachesTheNextUploadAndModelCardsDownloadAndDelete() {
        // Model hosts are never called: the app's HTTP client is sent to this local server instead.
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request gets 4096 bytes of the value 7, which serve as filler for any model
            // download.
            createContext("/") { x -> x.sendResponseHeaders(200, 4096); x.responseBody.use { it.write(ByteArray(4096) { 7 }) } }
            start()
        }
        val asked = mutableListOf<String>()
        // Reads the container's private http field by reflection, so the test can hook the same
        // client the app uses.
        val http = AppContainer::class.java.getDeclaredField("http").apply { isAccessible = true }.get(s.container) as HttpClient
        // Any request not already aimed at the local server is logged with its original URL and
        // then redirected there.
        http.plugin(HttpSend).intercept { req ->
            if (req.url.host != "127.0.0.1") asked += req.url.buildString().also { req.url.takeFrom("http://127.0.0.1:${host.address.port}/m") }
            execute(req)
        }
        // A small file is written where a speech model lives, so the test can later check that
        // removing it deletes the file.
        val placed = WhisperSttFactory.modelFile(s.app, SttModel.TURBO_Q5).apply { writeBytes(ByteArray(16)) }
        runBlocking { s.onboarded(); s.signUp() }
        s.launch().use {
            compose.tap("Konto"); compose.tap("KI-Einstellungen"); compose.tap("Cloud erlaubt")
            // Waits for the setting to be stored before checking what the server received.
            until { runBlocking { s.container.settings.currentTranscriptionPreference() == TranscriptionPreference.CLOUD_ALLOWED } }
            val memo = runBlocking { s.container.repo.byId(s.syncedMemo())!! }
            // The memo was synced before the change and now carries cloudAllowed on the server.
            assertEquals("cloudAllowed", s.servers.api.transcriptionPreference(memo.serverId!!))

            compose.tap("Lokal (Whisper)")
            compose.tap("Herunterladen · 190 MB")
            // The filler download fails its checksum, and the error is shown.
            compose.seen("Modell-Prüfsumme stimmt nicht")
            compose.tap("Ausgewogen · empfohlen")
            compose.tap("Entfernen")
            compose.seen("Herunterladen · 574 MB")
            // Removing the placed model deletes its file and offers its download again.
            assertFalse(placed.exists())

            compose.tap("Herunterladen · 546 MB")
            compose.seen("Aktiv")
            // The language-model download completes with the same filler bytes and becomes active.
            assertTrue(MediaPipeLocalLlmFactory.modelFile(s.app, LocalLlmModel.QWEN25_0_5B).exists())
            compose.tap("Entfernen")
            compose.seen("Herunterladen · 546 MB")
            assertFalse(MediaPipeLocalLlmFactory.modelFile(s.app, LocalLlmModel.QWEN25_0_5B).exists())
        }
        host.stop(0)
        // Exactly two downloads were asked for, in order: the speech model's source URL, then the
        // language model's direct URL.
        assertEquals(listOf(SttModel.SMALL.sourceUrl, LocalLlmModel.QWEN25_0_5B.directUrl), asked)
    }

    @Test
    fun templatesAreManagedAndCatalogRecipesSaved() {
        // Waits until the four starting templates are stored before touching the database file.
        runBlocking { s.onboarded(); s.signUp(); s.container.repo.templates.first { it.size == 4 } }
        // A built-in lost outside the app (the app itself never deletes one).
        SQLiteDatabase.openDatabase(s.app.getDatabasePath("memoro.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.delete("memory_templates", "`key` = 'todos'", null) }
        s.launch().use {
            compose.tap("Konto"); compose.tap("Rezepte anlegen, abonnieren & verwalten")
            compose.seen("Kernpunkte")
            // The lost built-in is missing, and none of the remaining templates offers deletion.
            assertTrue(compose.gone("To-Dos") && compose.gone("Löschen"))
            compose.tap("Wiederherstellen")
            // Restoring brings the deleted built-in back.
            compose.seen("To-Dos")

            compose.tap("Neue Vorlage"); type("Name", "Eigene"); type("Instruktion ans LLM", "Liste Namen."); compose.tap("Speichern")
            compose.tap("Bearbeiten"); type("Name", "Eigene 2"); compose.tap("Speichern")
            compose.seen("Eigene 2")
            // The first toggle switches on auto for the first template in the repository's list.
            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            until { runBlocking { s.container.repo.templates.first()[0].isAutoEnabled } }
            compose.tap("Löschen")
            // Deleting the own template removes it from the screen.
            until { compose.gone("Eigene 2") }

            compose.tap("Abonnieren")
            compose.seen("Protokoll")
            // Subscribing adds the catalog recipe under its capitalized name; the lowercase form
            // does not appear.
            assertTrue(compose.gone("protokoll"))
        }
        // Four templates after the restore, plus one added and then deleted, plus the subscribed
        // recipe, gives five.
        assertEquals(5, runBlocking { s.container.repo.templates.first() }.size)
    }
}
