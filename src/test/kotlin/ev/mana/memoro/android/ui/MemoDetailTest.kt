/*
 * Drives MainActivity end to end under Robolectric. Each test prepares the repository and account
 * through the StandIns rule, then opens one memo by id or the main screen. It taps and types on
 * Compose semantics nodes and checks both the visible text and the repository or player state
 * behind it. The compose rule starts empty, so the activity launched by s.launch supplies the
 * content. Waits go through until, which advances the main looper in 10 ms steps so that playback
 * and background jobs progress while conditions are polled. Player threads held by holdPlayerAfter
 * are released in release after every test.
 */
package ev.mana.memoro.android.ui

import android.Manifest
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.memoro.android.MainActivity
import ev.mana.memoro.android.StandIns
import ev.mana.memoro.android.data.TranscriptionPreference
import ev.mana.memoro.android.gone
import ev.mana.memoro.android.seen
import ev.mana.memoro.android.tap
import ev.mana.memoro.android.ui.screens.formatMemoTimestamp
import ev.mana.ondevice.MediaPipeLocalLlmFactory
import ev.mana.stt.WhisperSttFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.math.sin

/** The memo screen's jobs and the memories screen, through MainActivity against the stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp") // the whole memo screen composed at once
class MemoDetailTest {
    /**
     * Every test reaches the app through this rule: its container (repo, player, settings, auth),
     * its servers, and launch, whose result each test closes with use.
     */
    @get:Rule val s = StandIns()
    // Effects on the main thread, as AndroidUiDispatcher runs them in the app (the default test dispatcher resumes them
    // on whichever thread finished the I/O).
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * These are getters, not stored values, so each read goes to s.container as it is at that
     * moment rather than when the test class is built.
     */
    private val repo get() = s.container.repo
    /**
     * The player's state flow; tests poll its value for path, isPlaying, positionMs and speed.
     */
    private val player get() = s.container.player.state

    /**
     * Starts MainActivity directly on one memo by putting its id under EXTRA_MEMO_ID.
     */
    private fun open(id: String) = s.launch(Intent().putExtra(MainActivity.EXTRA_MEMO_ID, id))
    /**
     * Reads the memo fresh from the repository on each call, blocking the test thread; it returns
     * null once the memo is deleted, as renamePinAndDeleteGoesBack checks.
     */
    private fun memo(id: String) = runBlocking { repo.byId(id) }
    /**
     * Creates the parent directories and writes three bytes, so that a file exists at the path the
     * model factory names.
     */
    private fun place(file: File) = file.apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
    // Lets Robolectric's clock run with the wall clock (ExoPlayer's loop and the player's callbacks wait on it).
    private fun until(cond: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }
    /**
     * Finds the editable field matching label and replaces its whole content, so any earlier text
     * in the field is dropped.
     */
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    /**
     * Matches text only inside a dialog, so a dialog button such as "Fragen" or "Speichern" is not
     * confused with a same-labelled button on the screen behind it. It first waits up to 10 s for
     * that dialog node to appear.
     */
    private fun inDialog(text: String) = (hasText(text) and hasAnyAncestor(isDialog())).let { m ->
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(m)
    }
    // Robolectric's AudioTrack "plays" a clip as fast as it is written, so the player would end right after it starts.
    // Once [bytes] are written, the player's thread is held until the test ends: the player stays playing, as on a device.
    private val held = CountDownLatch(1)
    /**
     * Must be called before playback starts, because the listener only counts audio data written
     * after it is added; written is shared across all callbacks.
     */
    private fun holdPlayerAfter(bytes: Int) {
        var written = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            written += data.size
            // Posts the wait onto the writing thread's own looper, so that thread blocks once the
            // current write returns. myLooper() must not be null, so the writer has to be a looper
            // thread.
            if (written >= bytes) Handler(Looper.myLooper()!!).post { held.await() }
        }
    }
    /**
     * Opens the latch after every test so held player threads can finish; calling countDown on an
     * already open latch has no further effect.
     */
    @After fun release() = held.countDown()
    /**
     * Waits until no dialog node remains; the tests call it after a dialog action and before
     * tapping anything on the screen behind.
     */
    private fun noDialog() = until { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    @Test
    fun openMemoShowsItsPartsAndItsMemoriesAreEditedAndDeleted() {
        val id = runBlocking {
            s.onboarded(); s.signUp()
            // Puts a file at the LLM model path for the current model before the memory templates
            // are set up.
            place(MediaPipeLocalLlmFactory.modelFile(s.app, s.container.settings.currentLlmModel()))
            // Waits for the first non-empty template list, then marks the "summary" template as
            // auto; single fails the test if that key is missing or repeated.
            repo.setTemplateAuto(repo.templates.first { it.isNotEmpty() }.single { it.key == "summary" }.id, true)
            val id = s.syncedMemo()
            // Polls every 50 ms and fails after 10 s if the synced memo still has no local
            // memories.
            withTimeout(10_000) { while (repo.localMemories(id).isEmpty()) delay(50) }
            // Linked on the server after the sync: shown only by the screen's refresh.
            repo.client.linkTag(repo.byId(id)!!.serverId!!, repo.client.createTag("Arbeit").id)
            id
        }
        // Read before opening, so the expected title and timestamp come from the stored memo.
        val m = memo(id)!!
        open(id).use {
            // Each string is waited for in turn: the title, the status line built with
            // formatMemoTimestamp, a transcript line, the tag linked on the server, and the memory
            // sections.
            listOf(m.displayTitle, "fertig · " + formatMemoTimestamp(m.createdAtIso), "S1: Redebeitrag 1", "Arbeit",
                "Überblick", "Sprecheranteile", "Zusammenfassung").forEach { compose.seen(it) }

            // Index 0 is the first memory's edit button; the title field is then replaced and
            // saved inside the dialog.
            compose.onAllNodesWithText("Bearbeiten")[0].performClick()
            type("Titel", "Kernpunkte")
            inDialog("Speichern").performClick()
            compose.seen("Kernpunkte")
            // Removes the edited memory through the first Entfernen button and then the last one,
            // leaving only Sprecheranteile in loadMemories.
            compose.onAllNodesWithText("Entfernen")[0].performClick()
            until { compose.gone("Kernpunkte") }
            compose.onAllNodesWithText("Entfernen").onLast().performClick()
            until { compose.gone("Zusammenfassung") }
            assertEquals(listOf("Sprecheranteile"), runBlocking { repo.loadMemories(id) }.map { it.title })

            // Without the local file the audio comes from the server.
            File(m.localPath!!).delete()
            // The player thread is held once 4 * 16000 * 2 = 128000 bytes have passed through the
            // audio track, so it is still playing when polled.
            holdPlayerAfter(4 * 16000 * 2)
            compose.tap("Abspielen")
            // An http path shows that the player switched to the server copy after the local file
            // was deleted.
            until { player.value.path?.startsWith("http") == true && player.value.isPlaying }
        }
    }

    @Test
    fun playPauseSeekAndSpeed() {
        // Saved locally without signing in; the player's path is then expected to equal the memo's
        // localPath.
        val id = runBlocking { s.onboarded(); repo.saveRecording(s.speech(20.0, 0.5 to 2.0), 20) }
        // Set before open, so the hold applies to the first playback; the threshold is 20 * 16000
        // * 2 = 640000 bytes.
        holdPlayerAfter(20 * 16000 * 2)
        open(id).use {
            compose.tap("Abspielen")
            // positionMs > 0 ensures playback has actually advanced, not just switched to playing.
            until { player.value.isPlaying && player.value.positionMs > 0 && player.value.path == memo(id)!!.localPath }
            compose.seen("Pause")
            compose.tap("1,5×")
            until { player.value.speed == 1.5f }
            compose.onNodeWithText("1,5×").assertIsSelected()
            compose.tap("Pause")
            until { !player.value.isPlaying }
            compose.seen("Abspielen")
            // Moves the slider through its SetProgress semantics action with 12000 while paused;
            // the player must then report a position of at least 12000 ms.
            compose.onNodeWithContentDescription("Position").performSemanticsAction(SemanticsActions.SetProgress) { it(12_000f) }
            until { player.value.positionMs >= 12_000 }
        }
    }

    @Test
    fun renamePinAndDeleteGoesBack() {
        val id = runBlocking { s.onboarded(); repo.saveRecording(s.speech(1.0, 0.2 to 0.8), 1) }
        open(id).use {
            compose.tap("Umbenennen")
            type("Titel", "Einkauf")
            compose.tap("Speichern")
            compose.seen("Einkauf")
            compose.tap("Anpinnen")
            // Pinning is confirmed by the toggle's content description changing to "Lösen".
            until { compose.onAllNodesWithContentDescription("Lösen").fetchSemanticsNodes().isNotEmpty() }
            // Löschen is tapped twice before the library heading "Deine Memos" shows and the memo
            // is gone from the repository.
            compose.tap("Löschen")
            compose.tap("Löschen")
            compose.seen("Deine Memos")
            assertNull(memo(id))
        }
    }

    @Test
    fun failedMemoIsRetriedAndUploadedOnlySignedInEvenWhenTheScreenIsLeft() {
        val settings = s.container.settings
        val failed = runBlocking {
            // ON_DEVICE transcription is chosen while no Whisper model file is placed yet, and the
            // memo screen is expected to show "Fehler".
            s.onboarded(); settings.setTranscriptionPreference(TranscriptionPreference.ON_DEVICE)
            repo.saveRecording(s.speech(3.0, 0.5 to 2.0), 3).also { repo.tryUpload(it) }
        }
        open(failed).use {
            compose.seen("Fehler")
            // Uploading while signed out is refused with the hint to sign in first in the account
            // tab.
            compose.tap("Jetzt hochladen")
            compose.seen("Erst im Konto-Tab anmelden.")
            // Once the Whisper model file is placed, the retry ends in "fertig" and the upload
            // button disappears.
            place(WhisperSttFactory.modelFile(s.app, runBlocking { settings.currentSttModel() }))
            compose.tap("Transkription wiederholen")
            compose.seen("fertig")
            assertTrue(compose.gone("Jetzt hochladen"))
        }
        val local = runBlocking {
            // Switches to SELF_HOSTED and signs in before saving the second recording, so this one
            // can be uploaded.
            settings.setTranscriptionPreference(TranscriptionPreference.SELF_HOSTED); s.signUp()
            repo.saveRecording(s.speech(4.0, 0.5 to 1.5, 2.0 to 3.2), 4)
        }
        open(local).use {
            compose.tap("Jetzt hochladen")
            // Leaves the screen right after tapping upload; the memo still reaches "done" with a
            // transcript.
            compose.tap("Zurück")
            until { memo(local)!!.status == "done" }
            assertTrue(memo(local)!!.transcript!!.startsWith("S1: Redebeitrag 1"))
        }
    }

    @Test
    fun askTranslateBlueprintAndRecipeNeedCredits() {
        val id = runBlocking {
            s.onboarded(); s.signUp()
            // The "kurzfassung" recipe is subscribed before the memo is synced, and it is later
            // picked from the Rezepte dialog.
            repo.subscribeRecipe(repo.recipeCatalog().first { it.slug == "kurzfassung" }.id)
            s.syncedMemo()
        }
        open(id).use {
            compose.tap("Fragen")
            // The ask button stays disabled while the question is empty.
            inDialog("Fragen").assertIsNotEnabled()
            type("Frage", "Wer spricht?")
            inDialog("Fragen").performClick()
            // With no credits, the question is refused with the credits message, and so is the
            // translation below it.
            compose.seen("Nicht genug Mana-Guthaben.")
            compose.tap("Abbrechen")
            compose.tap("Übersetzen")
            compose.seen("Nicht genug Mana-Guthaben.")

            // Grants 3 credits to the test account; translation, the question and the blueprint
            // then succeed, while the recipe is still refused until 1 more credit is granted.
            s.servers.backend.grantCredits("anna@example.org", 3)
            compose.tap("Übersetzen")
            compose.seen("Übersetzung ins Englische:")
            compose.tap("Fragen")
            type("Frage", "Wer spricht?")
            inDialog("Fragen").performClick()
            compose.seen("Dazu steht nichts im Transkript")
            noDialog()
            compose.tap("Blueprints")
            inDialog("Stichpunkte").performClick()
            compose.seen("• S1: Redebeitrag 1")
            noDialog()

            compose.tap("Rezepte")
            inDialog("kurzfassung").performClick()
            compose.seen("Nicht genug Mana-Guthaben.")
            s.servers.backend.grantCredits("anna@example.org", 1)
            inDialog("kurzfassung").performClick()
            compose.seen("Kurzfassung")
        }
    }

    @Test
    fun tagsSpeakersHeadlineAndFindReplace() {
        // The tag "Arbeit" is created on the server before the memo is synced, and it is later
        // picked in the tag dialog.
        val id = runBlocking { s.onboarded(); s.signUp(); repo.client.createTag("Arbeit"); s.syncedMemo() }
        val headline = memo(id)!!.headline!!
        open(id).use {
            compose.tap("Tag hinzufügen")
            inDialog("Arbeit").performClick()
            noDialog()
            compose.tap("Tag hinzufügen")
            type("Neuer Tag", "Idee")
            compose.tap("Anlegen")
            noDialog()
            // The tags are stored in the order they were added: Arbeit, then Idee.
            until { memo(id)!!.tags.map { it.name } == listOf("Arbeit", "Idee") }
            compose.tap("Arbeit entfernen")
            until { compose.gone("Arbeit") }
            assertEquals(listOf("Idee"), memo(id)!!.tags.map { it.name })

            // Renaming speaker S1 to Anna replaces the S1 prefix in the transcript.
            type("S1", "Anna")
            compose.tap("Speichern")
            compose.seen("Anna: Redebeitrag 1")
            compose.onAllNodesWithText("Zusammenführen")[1].performClick()
            inDialog("Anna").performClick()
            compose.seen("Anna: Redebeitrag 2")
            until { compose.onAllNodesWithText("Zusammenführen").fetchSemanticsNodes().size == 1 }
            // One speaker left: the regenerated headline no longer names two.
            compose.tap("Titel neu erzeugen")
            // Waits until the old headline, minus its " von 2 Sprechern" ending, appears on
            // screen.
            until { !compose.gone(headline.removeSuffix(" von 2 Sprechern")) }

            compose.tap("Suchen & Ersetzen")
            // Ersetzen stays disabled while no search text is entered.
            inDialog("Ersetzen").assertIsNotEnabled()
            // The lower-case search still hits "Redebeitrag" twice, so matching ignores case.
            type("Suchen nach", "redebeitrag")
            type("Ersetzen durch", "Wortmeldung")
            inDialog("Ersetzen").performClick()
            compose.seen("2 Stellen ersetzt.")
            compose.seen("Anna: Wortmeldung 2")
        }
    }

    @Test
    fun recordingIsAppendedAndTranscribed() {
        val id = runBlocking { s.onboarded(); s.signUp(); s.syncedMemo() }
        // Grants the microphone permission so recording starts without a prompt.
        shadowOf(s.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Feeds the recorder a sine wave of amplitude 12000, restarted from index 0 on every read,
        // so the recorded audio is never silent.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in 0 until n) a[off + i] = (12000 * sin(i * 0.1)).toInt().toShort()
                return n
            }
        })
        open(id).use {
            compose.tap("Aufnahme anhängen")
            // Waits until the button shows two seconds recorded before stopping.
            compose.seen("Aufnahme beenden (0:02)")
            compose.onNodeWithText("Aufnahme beenden", substring = true).performClick()
            compose.seen("Aufnahme angehängt.")
            compose.seen("transkribiert")
            // Transcribing the appended audio gets up to 20000 ms to produce the third speech
            // line.
            compose.seen("Redebeitrag 3", 20_000)
            compose.seen("fertig")
        }
    }

    @Test
    fun memoriesScreenListsNewestFirstOpensTheMemoAndIsEmptySignedOut() {
        runBlocking {
            s.onboarded(); s.signUp()
            // Two synced memos are renamed so their order can be told apart; "Zweites" is synced
            // second.
            repo.rename(s.syncedMemo(), "Erstes")
            repo.rename(s.syncedMemo(), "Zweites")
        }
        s.launch().use {
            compose.tap("Memories")
            compose.seen("Zweites")
            // Takes the last text of each node containing " · " and keeps the part before it; each
            // memo is expected to contribute two footers, with Zweites first.
            val footers = compose.onAllNodes(hasText(" · ", substring = true)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].last().text.substringBefore(" · ") }
            assertEquals(listOf("Zweites", "Zweites", "Erstes", "Erstes"), footers)
            // Opens the first node matching "Zweites"; the memo screen's "Titel neu erzeugen"
            // button shows that it opened.
            compose.onAllNodesWithText("Zweites", substring = true)[0].performClick()
            compose.seen("Titel neu erzeugen")
            compose.tap("Zurück")
            compose.tap("Zurück")
            // After signing out, the Memories screen shows its empty text.
            runBlocking { s.container.auth.signOut() }
            compose.tap("Memories")
            compose.seen("Noch keine Memories.")
        }
    }
}
