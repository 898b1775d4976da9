/*
 * With the on-device transcription preference, checks that a recording fails while no model files
 * exist. Once three-byte model files are placed and the summary template runs automatically, a new
 * recording ends "done" without a serverId. Its headline must equal the title the on-device
 * component suggests. A summary memory then appears locally after tryUpload has returned.
 */
package ev.mana.memoro.android.data

import ev.mana.memoro.android.StandIns
import ev.mana.ondevice.MediaPipeLocalLlmFactory
import ev.mana.stt.WhisperSttFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** With the on-device preference a memo is transcribed by the native stand-in, titled and templated locally. */
@RunWith(RobolectricTestRunner::class)
class OnDeviceJobTest {
    @get:Rule val s = StandIns()

    /**
     * Creates the parent folders and writes a three-byte file at the given model path.
     */
    private fun place(file: File) = file.apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun memoIsTranscribedOnTheDeviceOnlyWithAModel() = runBlocking {
        val c = s.container
        val repo = c.repo
        c.settings.setTranscriptionPreference(TranscriptionPreference.ON_DEVICE)
        val without = repo.saveRecording(s.speech(3.0, 0.5 to 2.0), 3)
        repo.tryUpload(without)
        // No model file is placed yet, so the on-device run leaves the memo in "error".
        assertEquals("error", repo.byId(without)!!.status)

        val llm = c.settings.currentLlmModel()
        place(WhisperSttFactory.modelFile(s.app, c.settings.currentSttModel()))
        place(MediaPipeLocalLlmFactory.modelFile(s.app, llm))
        // Waits for the first non-empty emission of templates before picking the summary.
        val summary = repo.templates.first { it.isNotEmpty() }.single { it.key == "summary" }
        repo.setTemplateAuto(summary.id, true)
        val id = repo.saveRecording(s.speech(3.0, 0.5 to 2.0), 3)
        repo.tryUpload(id)

        val memo = repo.byId(id)!!
        assertEquals("done", memo.status)
        assertNull(memo.serverId)
        // The headline must equal what suggestTitle returns for the same transcript and model.
        assertEquals(c.onDevice.suggestTitle(memo.transcript!!, null, llm), memo.headline)
        // The local memory shows up after tryUpload has returned, so this polls every 50 ms for up
        // to 10 s.
        val memories = withTimeout(10_000) {
            var list = repo.localMemories(id)
            while (list.isEmpty()) { delay(50); list = repo.localMemories(id) }
            list
        }
        assertEquals(listOf("summary" to summary.name), memories.map { it.templateKey to it.title })
    }
}
