/*
 * Downloads a model file into a sibling `.part` file, resuming from that file's length with an
 * HTTP Range request when allowed, then checks an optional SHA-256 and moves the result to the
 * target. download streams the body in 256 KiB chunks and calls onProgress after each chunk and
 * once more at 1.0 at the end. ensureModel gets the target path from WhisperSttFactory.modelFile
 * and calls download only when that file is missing or empty.
 */
package ev.mana.stt

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt ein Modell nachladbar (HTTP-Range-Resume über ein `.part`), notifiziert
 * per Callback und prüft optional die SHA-256-Summe.
 */
class SttModelDownloader(private val http: HttpClient) {

    /**
     * @param expectedSha256 optionale SHA-256-Summe (hex) der fertigen Datei zur
     *   Integritätsprüfung; bei Mismatch wird die Datei verworfen und ein
     *   [SttError] geworfen. Bleibt sie `null`, wird nicht geprüft.
     */
    suspend fun download(
        target: File,
        url: String,
        headers: Map<String, String> = emptyMap(),
        resume: Boolean = true,
        expectedSha256: String? = null,
        onProgress: (fraction: Double?, downloadedBytes: Long, totalBytes: Long?) -> Unit = { _, _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        target.parentFile?.mkdirs()
        // The partial data lives beside the target, so a cancelled or failed run leaves it there
        // for a later resume.
        val part = File(target.parentFile, target.name + ".part")
        if (!resume && part.exists()) part.delete()

        val existing = if (part.exists()) part.length() else 0L

        http.prepareGet(url) {
            headers.forEach { (k, v) -> header(k, v) }
            // Bytes already in the `.part` file are requested from that offset on, e.g. 1000
            // existing bytes send "bytes=1000-".
            if (existing > 0) header(HttpHeaders.Range, "bytes=$existing-")
        }.execute { response ->
            if (!response.status.isSuccess()) {
                throw SttError("Modell-Download fehlgeschlagen: HTTP ${response.status.value} für $url")
            }
            // Only a 206 reply counts as a resume; a 200 to a Range request carries the whole
            // file, so the old partial data is dropped.
            val resumed = response.status.value == HttpStatusCode.PartialContent.value && existing > 0
            if (!resumed && existing > 0) part.delete()

            val already = if (resumed) existing else 0L
            // Content-Length covers only the rest, so existing bytes are added: 1000 kept plus 500
            // sent gives a total of 1500.
            val total = response.contentLength()?.let { it + already }
            FileOutputStream(part, resumed).use { stream ->
                val input = response.bodyAsChannel().toInputStream()
                val buffer = ByteArray(256 * 1024)
                var downloaded = already
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    stream.write(buffer, 0, n)
                    downloaded += n
                    // Without a known positive total the fraction stays null, but byte counts are
                    // still reported.
                    val fraction = if (total != null && total > 0) downloaded.toDouble() / total.toDouble() else null
                    onProgress(fraction, downloaded, total)
                }
                stream.flush()
            }
        }

        // The checksum is computed on the `.part` file, so a mismatching download never reaches
        // the target path.
        expectedSha256?.let { expected ->
            val actual = sha256Hex(part)
            if (!actual.equals(expected, ignoreCase = true)) {
                part.delete()
                throw SttError("Modell-Prüfsumme stimmt nicht (erwartet $expected, war $actual) — Download verworfen.")
            }
        }

        if (target.exists()) target.delete()
        // If renaming fails, the data is copied over and the part file is removed.
        if (!part.renameTo(target)) {
            part.copyTo(target, overwrite = true)
            part.delete()
        }
        onProgress(1.0, target.length(), target.length())
        target
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Produces lowercase hex with two digits per byte, and the comparison above ignores case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Lädt das Modell, falls nicht (vollständig) vorhanden, und gibt es zurück. Prüft [SttModel.sha256]. */
    suspend fun ensureModel(
        context: Context,
        model: SttModel,
        url: String = model.sourceUrl,
        headers: Map<String, String> = emptyMap(),
        onProgress: (fraction: Double?, downloadedBytes: Long, totalBytes: Long?) -> Unit = { _, _, _ -> },
    ): File {
        val target = WhisperSttFactory.modelFile(context, model)
        // Any non-empty file counts as complete and is returned without a checksum check.
        if (target.exists() && target.length() > 0) {
            onProgress(1.0, target.length(), target.length())
            return target
        }
        return download(target, url, headers, resume = true, expectedSha256 = model.sha256, onProgress = onProgress)
    }
}
