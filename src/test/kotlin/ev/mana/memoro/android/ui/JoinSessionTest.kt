package ev.mana.memoro.android.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ev.mana.memoro.android.MainActivity
import ev.mana.memoro.android.StandIns
import ev.mana.memoro.android.data.RecStatus
import ev.mana.memoro.android.seen
import ev.mana.memoro.android.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import kotlin.math.sin

/** The /join/<token> deep link through MainActivity, against a session the stand-in API holds. */
@RunWith(AndroidJUnit4::class)
class JoinSessionTest {
    @get:Rule val s = StandIns()
    @get:Rule val compose = createEmptyComposeRule()
    private val api get() = s.servers.api
    private val recorder get() = s.container.recorder

    /** A signed-in user with a microphone that hears a tone, and a session in the lobby for token "t0k3n". */
    private fun session(): String {
        // Onboarded and signed in first, so the link lands on the join screen.
        runBlocking { s.onboarded(); s.signUp() }
        shadowOf(s.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var t = 0L
        // Replaces the shadow microphone's input with a generated sine tone.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                    // t counts samples across calls, so successive reads continue one tone. The
                    // factor 8000 keeps every sample well inside Short range.
                    for (i in off until off + n) a[i] = (8000 * sin(2 * Math.PI * 220 * t++ / 16000)).toInt().toShort()
                    return n
                }
            }
        }
        // Returns the session id the API assigned, which tests use to change the session state.
        return api.openSession("t0k3n", "Verein Nord", "Jana", "Saal 2")
    }

    private fun join(token: String = "t0k3n") =
        s.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.voicenotes.example/join/$token")))

    /**
     * True when this view or any of its descendants has keepScreenOn set, searched depth first.
     */
    private fun View.keepsOn(): Boolean = keepScreenOn || (this is ViewGroup && (0 until childCount).any { getChildAt(it).keepsOn() })
    private fun ActivityScenario<MainActivity>.keptOn(): Boolean {
        var on = false
        // onActivity runs the check on the activity's thread, and the result is carried out
        // through the local var.
        onActivity { on = it.window.decorView.keepsOn() }
        return on
    }

    private fun untilRecording(sid: String, seconds: Int) {
        api.setSessionState(sid, "recording")
        // Waits up to 15 s until the recorder itself reports recording with at least the given
        // elapsed seconds.
        compose.waitUntil(15_000) { recorder.state.value.let { it.status == RecStatus.RECORDING && it.elapsedSec >= seconds } }
    }

    @Test
    fun validTokenJoinsRecordsAndUploadsTheTrack() {
        val sid = session()
        join().use { sc ->
            listOf("Verein Nord", "Gastgeber: Jana", "Raum: Saal 2", "Teilnehmer: 0", "stimmst du zu").forEach { compose.seen(it) }
            compose.tap("Beitreten")
            compose.seen("Warte auf den Start")
            compose.seen(Build.MODEL) // this phone's track, listed from the polled session
            untilRecording(sid, 2)
            // The screen is held on while the track records.
            assertTrue(sc.keptOn())
            api.setSessionState(sid, "stopped")
            compose.seen("Fertig", 15_000)
            val track = api.sessionTracks(sid).single()
            assertEquals("uploaded", track.state)
            // 44 + 2 * 16000 is 32044, so the stored audio must be at least 32045 bytes.
            assertTrue(api.trackAudio(track.id)!!.size > 44 + 2 * 16000) // more than a second of 16 kHz PCM16
            // A stopped session whose only track was uploaded ends as done.
            assertEquals("done", api.sessionState(sid))
            // Once the session has finished, the screen is no longer held on.
            assertFalse(sc.keptOn())
            compose.tap("Zurück")
            compose.seen("Deine Memos")
        }
    }

    @Test
    fun unknownTokenShowsNotFound() {
        session()
        join("gibtsnicht").use { compose.seen("Sitzung nicht gefunden.") }
    }

    @Test
    fun serverErrorShowsItsMessage() {
        // The session is stopped before the phone joins, so the join request is refused.
        api.setSessionState(session(), "stopped")
        join().use {
            compose.tap("Beitreten")
            // Both the server's status and its error code are shown.
            compose.seen("HTTP 409")
            compose.seen("session_closed")
        }
    }

    @Test
    fun leavingWhileRecordingDiscardsTheRecording() {
        val sid = session()
        join().use { sc ->
            compose.tap("Beitreten")
            compose.seen("Warte auf den Start")
            untilRecording(sid, 1)
            compose.tap("Zurück")
            compose.seen("Deine Memos")
            assertEquals(RecStatus.IDLE, recorder.state.value.status)
            assertFalse(sc.keptOn())
            // No audio was uploaded for the track, and no recording file is left on the device.
            assertNull(api.trackAudio(api.sessionTracks(sid).single().id))
            assertEquals(0, File(s.app.filesDir, "recordings").list()!!.size)
        }
    }

    @Test
    fun cancelReturnsAndAStopInTheLobbyEndsWithoutUpload() {
        val sid = session()
        join().use {
            compose.tap("Abbrechen")
            compose.seen("Deine Memos")
        }
        // Cancelling in the lobby registers no track.
        assertTrue(api.sessionTracks(sid).isEmpty())
        join().use {
            compose.tap("Beitreten")
            compose.seen("Warte auf den Start")
            api.setSessionState(sid, "stopped")
            compose.seen("Fertig")
            // Stopped while waiting, the track stays joined and nothing is uploaded.
            assertEquals("joined", api.sessionTracks(sid).single().state)
        }
    }

    @Test
    fun aBusyMicrophoneFailsTheSessionRecording() {
        val sid = session()
        // A memo recording already holds the recorder when the session tries to start.
        assertTrue(recorder.start()) // a memo recording is running
        join().use {
            compose.tap("Beitreten")
            compose.seen("Warte auf den Start")
            api.setSessionState(sid, "recording")
            compose.seen("Die Aufnahme konnte nicht gestartet werden.")
        }
        // Discards the memo recording so the recorder is left idle after the test.
        recorder.discard()
    }
}
