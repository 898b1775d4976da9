/*
 * Exercises the library screen through MainActivity. It covers recording with pause, a speaker
 * count, stop and discard, both as a guest and signed in. It also covers on-device transcription,
 * the sectioned list with search and swipes, and the multi-select bar. Memos either come from real
 * recordings or are written straight into the DAO, and the list picks them up through the
 * repository's flow. Recording controls go through act so that services started by a tap run
 * before the next check. Waits use a 20 s until.
 */
package ev.mana.memoro.android.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.memoro.android.LauncherBridge
import ev.mana.memoro.android.MainActivity
import ev.mana.memoro.android.StandIns
import ev.mana.memoro.android.feedTone
import ev.mana.memoro.android.data.LocalTag
import ev.mana.memoro.android.data.MemoDatabase
import ev.mana.memoro.android.data.MemoEntity
import ev.mana.memoro.android.data.RecStatus
import ev.mana.memoro.android.data.TranscriptionPreference
import ev.mana.memoro.android.data.encodeTags
import ev.mana.memoro.android.di.AppContainer
import ev.mana.memoro.android.gone
import ev.mana.memoro.android.seen
import ev.mana.memoro.android.tap
import ev.mana.ondevice.MediaPipeLocalLlmFactory
import ev.mana.stt.WhisperSttFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The library's jobs from the screen: recording (server and on-device), the list, and selection. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class LibraryJobsTest {
    @get:Rule val s = StandIns()
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = s.container.repo
    /**
     * Takes the DAO from the container's private db field by reflection, so tests can insert memos
     * without recording them.
     */
    private val dao get() = (AppContainer::class.java.getDeclaredField("db").apply { isAccessible = true }
        .get(s.container) as MemoDatabase).dao()

    @Before fun mic() = feedTone()

    /**
     * Taps, then runs whatever services the tap started, so recorder state has moved before the
     * next check.
     */
    private fun act(label: String) { compose.tap(label); s.runStartedServices() }
    private fun memos() = runBlocking { repo.memos.first() }
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000, check)
    private fun grant() = shadowOf(s.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    /**
     * Counts nodes with this content description; the pin and selection markers are counted this
     * way.
     */
    private fun count(desc: String) = compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().size
    /**
     * Returns the text of the clipboard's first item, or null when there is no clip or no
     * clipboard service.
     */
    private fun clip() = s.app.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString()
    /**
     * Presses back through the activity's dispatcher, then waits for Compose to settle.
     */
    private fun back(sc: ActivityScenario<MainActivity>) { sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
    /**
     * Writes a memo straight into the database. By default it is finished, 5 seconds long and
     * stamped now. A tag is stored as one LocalTag whose id and name are both the given text.
     */
    private fun memo(id: String, title: String, transcript: String?, iso: String = Clock.System.now().toString(), sec: Int = 5,
        status: String = "done", tag: String? = null) = runBlocking {
        dao.upsert(MemoEntity(id, null, iso, sec, displayName = title, transcript = transcript, status = status,
            tagsJson = tag?.let { encodeTags(listOf(LocalTag(it, it))) }))
    }

    @Test fun recordPauseSpeakersStopDiscard() {
        runBlocking { s.onboarded() }
        val extra = Intent().putExtra(MainActivity.EXTRA_START_RECORDING, true)
        s.launch(Intent(extra)).use { compose.seen("Deine Memos"); s.runStartedServices() }
        // The microphone was not granted yet, so the start-recording extra left the recorder idle.
        assertEquals(RecStatus.IDLE, s.container.recorder.state.value.status)
        grant()
        s.launch(extra).use {
            s.runStartedServices()
            compose.seen("Aufnahme läuft")
            compose.seen("00:01")
            // The fed input drives the latest level above 0.5.
            assertTrue(s.container.recorder.state.value.levels.last() > 0.5f)
            act("pausieren")
            compose.seen("Pausiert")
            val paused = s.container.recorder.state.value.elapsedSec
            Thread.sleep(1200)
            // After 1.2 s of pause the clock still shows the second count frozen at the pause.
            compose.seen("00:0$paused")
            act("fortsetzen")
            compose.seen("Aufnahme läuft")
            val speakers = compose.onNodeWithText("Sprecher (optional)")
            speakers.performTextReplacement("77")
            // The speaker field refuses 77, so that text never appears.
            assertTrue(compose.gone("77"))
            speakers.performTextReplacement("3")
            act("stopp")
            until { memos().isNotEmpty() }
            // The accepted value 3 is stored on the memo.
            assertEquals(3, memos().single().expectedSpeakers)
            compose.tap("Aufnahme")
            // As a guest the memo stays on the device and is labelled local.
            compose.seen("lokal")
            compose.tap("Zurück")

            act("●")
            compose.tap("verwerfen")
            compose.seen("Aufnahme verwerfen?")
            act("Verwerfen")
            until { s.container.recorder.state.value.status == RecStatus.IDLE }
            // Discarding adds nothing: there is still one memo and one file in recordings.
            assertEquals(1, memos().size)
            assertEquals(1, s.app.filesDir.resolve("recordings").list()!!.size)

            // From here on the user is signed in, so the next recording is uploaded.
            runBlocking { s.signUp() }
            act("●")
            compose.seen("00:01")
            act("stopp")
            until { memos().any { it.status == "done" } }
            val done = memos().first { it.status == "done" }
            // The local headline equals the one the server holds for this memo.
            assertEquals(runBlocking { repo.client.fetchMemo(done.serverId!!) }.memo.headline, done.headline)
            compose.tap(done.headline!!)
            compose.seen("fertig")
            // The finished upload is announced by a single memo-done broadcast carrying the memo's
            // id.
            val sent = shadowOf(s.app).broadcastIntents.single { it.action == LauncherBridge.ACTION_MEMO_DONE }
            assertEquals(done.id, sent.getStringExtra(LauncherBridge.EXTRA_MEMO_ID))
        }
    }

    @Test fun onDeviceRecordingIsTranscribedWithoutTheServer() {
        val c = s.container
        runBlocking { s.onboarded(); s.signUp() }
        val llm = runBlocking { c.settings.currentLlmModel() }
        // Writes one-byte files at the paths of the current speech and language models, so
        // on-device processing finds both files present.
        listOf(WhisperSttFactory.modelFile(s.app, runBlocking { c.settings.currentSttModel() }),
            MediaPipeLocalLlmFactory.modelFile(s.app, llm)).forEach { it.parentFile!!.mkdirs(); it.writeBytes(byteArrayOf(1)) }
        grant()
        s.launch().use {
            compose.tap("Konto")
            compose.tap("KI-Einstellungen")
            compose.tap(TranscriptionPreference.ON_DEVICE.label)
            // Waits for the preference to be stored before leaving the settings.
            until { runBlocking { c.settings.currentTranscriptionPreference() } == TranscriptionPreference.ON_DEVICE }
            compose.tap("Zurück")
            compose.tap("Zurück")
            act("●")
            compose.seen("00:01")
            act("stopp")
            until { memos().firstOrNull()?.status == "done" }
            val m = memos().single()
            // The headline is the on-device title suggestion for the transcript.
            assertEquals(runBlocking { c.onDevice.suggestTitle(m.transcript!!, null, llm) }, m.headline)
            compose.seen(m.headline!!)
            // The server never received a memo.
            assertTrue(runBlocking { repo.client.listMemos() }.isEmpty())
        }
    }

    @Test fun listSectionsSearchAndSwipes() {
        // An old timestamp places two memos under a date header, apart from today's memo.
        val old = "2024-01-15T10:00:00"
        memo("p", "Einkaufsliste", "Milch und Brot", old, 30)
        // Pins p through the repository once the container exists.
        runBlocking { s.onboarded(); repo.setPinned("p", true) }
        memo("t", "Teamrunde", "Budget besprechen", sec = 125, tag = "Arbeit")
        memo("w", "Werkstatt", null, old, 42, status = "transcribing")
        s.launch().use {
            // Durations render as minutes:seconds, so 125 s shows as 2:05 and 42 s as 0:42. The
            // memo that is still transcribing shows a processing note together with its time.
            listOf("Angepinnt", "Milch und Brot", "Heute", "Teamrunde", "2:05", "15. Januar 2024", "Werkstatt",
                "Transkription wird verarbeitet …", "15.01.2024 10:00", "0:42").forEach { compose.seen(it) }
            // Tapping the pinned header collapses it and hides its memo; tapping it again expands
            // it.
            compose.tap("Angepinnt")
            assertTrue(compose.gone("Einkaufsliste"))
            compose.tap("Angepinnt")
            compose.seen("Einkaufsliste")

            // A right swipe toggles the pin, so the pinned count goes from 1 to 2 and back to 1.
            compose.onNodeWithText("Teamrunde").performTouchInput { swipeRight() }
            until { count("angepinnt") == 2 }
            compose.onNodeWithText("Teamrunde").performTouchInput { swipeRight() }
            until { count("angepinnt") == 1 }
            // A left swipe copies the memo's transcript to the clipboard.
            compose.onNodeWithText("Teamrunde").performTouchInput { swipeLeft() }
            until { clip() == "Budget besprechen" }
            // The transcript arrives while the row is on screen: the swipe copies it, not the old title.
            memo("w", "Werkstatt", "Motor geprüft", old, 42)
            compose.seen("Motor geprüft")
            compose.onNodeWithText("Werkstatt").performTouchInput { swipeLeft() }
            until { clip() == "Motor geprüft" }

            compose.tap("Suchen")
            val field = compose.onNode(hasSetTextAction())
            // Each query matches a different field. The first hits a transcript despite padding
            // and upper case, the second a tag, and the third part of a title.
            for ((q, hit) in listOf("  BROT" to "Einkaufsliste", "arbeit" to "Teamrunde", "werk" to "Werkstatt")) {
                field.performTextReplacement(q)
                compose.seen(hit)
                // Of all memo titles, only the hit remains visible.
                assertEquals(listOf(hit), memos().map { it.displayTitle }.filterNot(compose::gone))
            }
            field.performTextReplacement("xyz")
            compose.seen("Keine Treffer")
        }
    }

    @Test fun selectionBar() {
        runBlocking { s.onboarded() }
        memo("a", "Anna", "Hallo Anna")
        memo("b", "Bert", "Hallo Bert")
        // Long-presses the first memo to start selection, then taps each further label.
        fun select(vararg more: String) {
            compose.onNodeWithText("Anna").performTouchInput { longClick() }
            more.forEach { compose.tap(it) }
        }
        s.launch().use { sc ->
            compose.seen("Anna")
            select("Bert")
            assertEquals(2, count("ausgewählt"))
            // Sharing is hidden while two memos are selected.
            assertTrue(compose.gone("Teilen"))
            compose.tap("Bert")
            // Tapping a selected memo deselects it.
            assertEquals(1, count("ausgewählt"))
            compose.tap("Teilen")
            val chooser = shadowOf(s.app).nextStartedActivity
            // Sharing one memo sends its transcript through a chooser intent.
            assertEquals("Hallo Anna", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            compose.tap("Kopieren")
            assertEquals("Hallo Anna", clip())
            // Copying puts the transcript on the clipboard and ends the selection.
            assertEquals(0, count("ausgewählt"))

            select("Bert", "Anpinnen")
            until { count("angepinnt") == 2 }
            // With only the first memo selected, unpinning it leaves one memo pinned.
            select("Lösen")
            until { count("angepinnt") == 1 }
            select("Umbenennen")
            compose.onNode(hasSetTextAction()).performTextReplacement("Anni")
            compose.tap("Speichern")
            compose.seen("Anni")

            compose.onNodeWithText("Anni").performTouchInput { longClick() }
            // Back clears the selection; a later back closes the search field.
            back(sc)
            assertEquals(0, count("ausgewählt"))
            compose.tap("Suchen")
            back(sc)
            assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())

            compose.onNodeWithText("Anni").performTouchInput { longClick() }
            compose.tap("Bert")
            compose.tap("Löschen")
            compose.seen("2 Memo(s) löschen?")
            // The bar also shows Löschen, so the click targets the button inside the dialog.
            compose.onNode(hasText("Löschen") and hasAnyAncestor(isDialog())).performClick()
            // Both memos are deleted, and the empty hint returns.
            compose.seen("Noch keine Memos")
        }
    }
}
