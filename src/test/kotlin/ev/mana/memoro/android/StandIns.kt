package ev.mana.memoro.android

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import ev.mana.memoro.android.audio.PlaybackService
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

    override fun after() = servers.close()

    suspend fun signUp(email: String = "anna@example.org") = container.auth.register(email, "geheim123")

    /** A memo of a signed-in user, recorded with two voices, uploaded and transcribed by the server. */
    suspend fun syncedMemo(): String {
        val repo = container.repo
        val id = repo.saveRecording(speech(4.0, 0.5 to 1.5, 2.0 to 3.2), 4, expectedSpeakers = 2)
        repo.tryUpload(id)
        return id
    }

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
