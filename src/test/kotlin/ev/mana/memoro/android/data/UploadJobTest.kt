package ev.mana.memoro.android.data

import ev.mana.memoro.android.LauncherBridge
import ev.mana.memoro.android.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A saved recording is handed to the server, polled and finished — or kept local / marked failed. */
@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
    @get:Rule val s = StandIns()

    @Test
    fun signedInRecordingUploadsAndEndsDoneWithTheServersText() = runBlocking {
        s.signUp()
        val repo = s.container.repo
        val id = repo.saveRecording(s.speech(4.0, 0.5 to 1.5, 2.0 to 3.2), 4, expectedSpeakers = 2)
        repo.tryUpload(id)

        val memo = repo.byId(id)!!
        val server = repo.client.fetchMemo(memo.serverId!!).memo
        assertEquals("done", memo.status)
        assertEquals(server.headline, memo.headline)
        assertEquals(server.transcript, memo.transcript)
        // No preference was set, so the server receives selfHostedOnly for this memo.
        assertEquals("selfHostedOnly", s.servers.api.transcriptionPreference(memo.serverId!!))
        // Exactly one memo-done broadcast is sent, carrying the local id and the local headline.
        val done = shadowOf(s.app).broadcastIntents.single { it.action == LauncherBridge.ACTION_MEMO_DONE }
        assertEquals(id, done.getStringExtra(LauncherBridge.EXTRA_MEMO_ID))
        assertEquals(memo.headline, done.getStringExtra(LauncherBridge.EXTRA_HEADLINE))
    }

    @Test
    fun guestMemoStaysLocalAndAFailedUploadEndsInError() = runBlocking {
        val repo = s.container.repo
        val guest = repo.saveRecording(s.speech(1.0, 0.2 to 0.8), 1)
        repo.tryUpload(guest)
        assertEquals("local", repo.byId(guest)!!.status)

        s.signUp()
        // The audio file is deleted before saving, so the upload has nothing to read.
        val lost = repo.saveRecording(s.speech(1.0, 0.2 to 0.8).apply { delete() }, 1)
        repo.tryUpload(lost)
        assertEquals("error", repo.byId(lost)!!.status)
        assertNull(repo.byId(lost)!!.serverId)
    }
}
