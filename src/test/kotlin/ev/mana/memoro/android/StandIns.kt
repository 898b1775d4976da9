package ev.mana.memoro.android

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import ev.mana.memoro.android.audio.PlaybackService
import ev.mana.memoro.android.data.settingsDataStore
import kotlinx.coroutines.runBlocking
import ev.mana.standin.StandInServers
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** Starts the stand-in servers, points the app at them, and hands out the container MemoroApp builds. */
class StandIns : ExternalResource() {
    lateinit var servers: StandInServers
    val app: MemoroApp get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    override fun before() {
        servers = StandInServers.start()
        servers.pointApp()
        // The settings DataStore lives as long as the JVM, which here outlives one app's run.
        runBlocking { app.settingsDataStore.edit { it.clear() } }
        // The host's part that Robolectric leaves out: binding AudioPlayer's controller to PlaybackService.
        val playback = ComponentName(app, PlaybackService::class.java)
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, playback.className)
        val service = Robolectric.buildService(PlaybackService::class.java, bind).create()
        services[playback.className] = service
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, playback, service.get().onBind(bind))
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Delivers the started-service intents to their services, as the system would; Robolectric only records them. */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, services.size)
        }
    }

    override fun after() {
        // Media3 keeps sessions process-wide; the next test's PlaybackService needs this one released.
        services.values.forEach { it.destroy() }
        servers.close()
    }

    suspend fun signUp(email: String = "anna@example.org") = container.auth.register(email, "geheim123")

    /** A memo of a signed-in user, recorded with two voices, uploaded and transcribed by the server. */
    suspend fun syncedMemo(): String {
        val repo = container.repo
        val id = repo.saveRecording(speech(4.0, 0.5 to 1.5, 2.0 to 3.2), 4, expectedSpeakers = 2)
        repo.tryUpload(id)
        return id
    }

    /** Starts MainActivity as the launcher (or [intent]) would; a stored onboarding flag skips onboarding. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent.setClassName(app, MainActivity::class.java.name))

    suspend fun onboarded() = container.settings.setOnboardingShown()

    /**
     * A 16 kHz mono PCM16 WAV file of [seconds], with a tone in each voiced span (start to end seconds);
     * the tone alternates between a low and a high voice from span to span.
     */
    fun speech(seconds: Double, vararg voiced: Pair<Double, Double>): File {
        val n = (seconds * 16000).toInt()
        val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) {
            val t = i / 16000.0
            val span = voiced.indexOfFirst { (a, b) -> t in a..b }
            val hz = if (span % 2 == 0) 220 else 1400
            pcm.putShort(if (span >= 0) (12000 * sin(2 * Math.PI * hz * t)).toInt().toShort() else 0)
        }
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        return File.createTempFile("speech", ".wav", app.cacheDir).apply { writeBytes(head.array() + pcm.array()) }
    }
}

/** Waits until [text] shows (substring), for screens that load from the stand-ins. */
fun ComposeTestRule.seen(text: String, timeoutMs: Long = 10_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    val roots = onAllNodes(isRoot())
    val screen = List(roots.fetchSemanticsNodes().size) { roots[it].printToString() }.joinToString("\n")
    throw AssertionError("\"$text\" not shown on:\n$screen", e)
}

fun ComposeTestRule.gone(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

/** Taps the first node with [text] (or, failing that, with that content description). */
fun ComposeTestRule.tap(text: String) {
    val byText = onAllNodesWithText(text)
    waitUntil(10_000) {
        byText.fetchSemanticsNodes().isNotEmpty() || onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }
    val node = if (byText.fetchSemanticsNodes().isNotEmpty()) byText[0] else onAllNodesWithContentDescription(text)[0]
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}
