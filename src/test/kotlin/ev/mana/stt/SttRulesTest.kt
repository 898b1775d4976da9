/*
 * Tests Pcm.resampleLinear and SttModelDownloader against an in-process HttpServer on a free
 * loopback port. The server serves a 1000-byte model at /m.bin and records every Range header in
 * ranges. While honourRange is true, it answers "bytes=N-" with 206 and the tail from N; otherwise
 * it sends the whole file with 200. The expected SHA-256 is computed from the same bytes, and stop
 * deletes the temp directory together with the server and client.
 */
package ev.mana.stt

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest

/** Resampling and the model download's resume and checksum rules, against a local server. */
@RunWith(RobolectricTestRunner::class)
class SttRulesTest {
    /**
     * The bytes cycle through 0..250, so a file joined at the wrong offset differs from model.
     */
    private val model = ByteArray(1000) { (it % 251).toByte() }
    private val ranges = mutableListOf<String?>()
    private var honourRange = true
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/m.bin") { ex ->
            val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
            // Only the open-ended form "bytes=N-" is parsed. Without a header, or with honourRange
            // false, from is 0 and the full file goes out with 200.
            val from = range?.takeIf { honourRange }?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (model.size - from).toLong())
            ex.responseBody.use { it.write(model, from, model.size - from) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/m.bin"
    private val http = HttpClient(OkHttp)
    private val dir = Files.createTempDirectory("stt").toFile()
    /**
     * Lowercase hex of the digest, two digits per byte.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }

    @After fun stop() { server.stop(0); http.close(); dir.deleteRecursively() }

    @Test
    fun resampleKeepsEqualRatesAndInterpolatesBetweenSamples() {
        val src = floatArrayOf(0f, 1f, 0f, -1f)
        // Equal rates return the very same array instance, not a copy.
        assertSame(src, Pcm.resampleLinear(src, 16000, 16000))
        // Halving the rate keeps every second sample, indexes 0 and 2, both of them 0.
        assertArrayEquals(floatArrayOf(0f, 0f), Pcm.resampleLinear(src, 32000, 16000), 0f)
        // Doubling the rate inserts midpoints; the last input has no successor, so -1 is repeated
        // at the end.
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f, 0.5f, 0f, -0.5f, -1f, -1f), Pcm.resampleLinear(src, 8000, 16000), 1e-6f)
        // A source rate of zero is rejected.
        assertThrows(IllegalArgumentException::class.java) { Pcm.resampleLinear(src, 0, 16000) }
    }

    @Test
    fun downloadResumesAPartFileAndRestartsWhenTheServerIgnoresTheRange() = runBlocking {
        val target = File(dir, "m.bin")
        // A 400-byte part file makes the downloader request "bytes=400-" exactly once and finish
        // with the full model.
        File(dir, "m.bin.part").writeBytes(model.copyOf(400))
        SttModelDownloader(http).download(target, url, expectedSha256 = sha)
        assertEquals("bytes=400-", ranges.single())
        assertArrayEquals(model, target.readBytes())

        // The server now ignores the range and sends all 1000 bytes with 200; the result must
        // still equal model, so the 300 stale bytes are not kept in front.
        honourRange = false
        target.delete()
        File(dir, "m.bin.part").writeBytes(model.copyOf(300))
        SttModelDownloader(http).download(target, url, expectedSha256 = sha)
        assertArrayEquals(model, target.readBytes())
    }

    @Test
    fun aWrongChecksumRefusesTheDownloadAndDropsThePart() = runBlocking {
        val target = File(dir, "m.bin")
        // A checksum differing from sha makes download throw SttError, and neither the target file
        // nor the part file is left behind.
        assertThrows(SttError::class.java) {
            runBlocking { SttModelDownloader(http).download(target, url, expectedSha256 = "00".repeat(32)) }
        }
        assertFalse(target.exists())
        assertFalse(File(dir, "m.bin.part").exists())
    }
}
