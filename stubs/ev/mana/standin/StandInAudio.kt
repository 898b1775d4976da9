// Part of the Memoro API stand-in (MemoroApiStandIn): stands in for the server's speech recognition
// with voiced spans found in the audio's frame energy, and reads/writes the multipart and WAV bytes.
package ev.mana.standin

import ev.mana.stt.AudioDecoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.sqrt

/** One voiced span: seconds from the start of its recording, a speaker (S1, S2 …) and its mean RMS. */
internal class VoicedSpan(val start: Double, val end: Double, val speaker: String, val loudness: Double)

internal object StandInAudio {
    const val RATE = 16_000
    private const val FRAME = 480 // 30 ms
    private const val MAX_GAP = 10 // frames of silence bridged inside one span
    private const val MIN_FRAMES = 5 // shorter spans are clicks, not speech

    /** 16 kHz mono samples of an uploaded WAV file, null when it cannot be read. */
    fun decode(bytes: ByteArray): FloatArray? {
        val file = File.createTempFile("memoro-standin", ".wav")
        return try {
            file.writeBytes(bytes)
            AudioDecoder.decodeToMono16k(file)
        } catch (e: Exception) {
            null
        } finally {
            file.delete()
        }
    }

    /**
     * Spans of 30 ms frames above a tenth of the loudest frame's RMS (at least 0.01). Speakers, at most
     * [expectedSpeakers] (1 when null), come from splitting the spans' zero-crossing rates at their
     * largest gaps; they are named S1, S2 … in order of appearance.
     */
    fun voicedSpans(samples: FloatArray, expectedSpeakers: Int?): List<VoicedSpan> {
        val frames = samples.size / FRAME
        val rms = FloatArray(frames)
        val zcr = FloatArray(frames)
        for (f in 0 until frames) {
            var energy = 0.0
            var crossings = 0
            for (i in f * FRAME until (f + 1) * FRAME) {
                energy += samples[i] * samples[i]
                if (i > f * FRAME && (samples[i] >= 0f) != (samples[i - 1] >= 0f)) crossings++
            }
            rms[f] = sqrt(energy / FRAME).toFloat()
            zcr[f] = crossings.toFloat() / FRAME
        }
        val threshold = max(0.01f, (rms.maxOrNull() ?: 0f) * 0.1f)
        val spans = mutableListOf<IntRange>()
        var start = -1
        var last = -1
        for (f in 0 until frames) {
            if (rms[f] < threshold) continue
            if (start >= 0 && f - last > MAX_GAP) {
                spans.add(start..last)
                start = -1
            }
            if (start < 0) start = f
            last = f
        }
        if (start >= 0) spans.add(start..last)
        spans.removeAll { it.last - it.first + 1 < MIN_FRAMES }

        val feature = spans.map { r -> r.map { zcr[it].toDouble() }.average() }
        val order = feature.indices.sortedBy { feature[it] }
        // A cut before sorted position i separates two speakers; only gaps above 20 % count.
        val cuts = (1 until order.size)
            .map { it to feature[order[it]] - feature[order[it - 1]] }
            .filter { (i, gap) -> gap > 0.2 * feature[order[i]] }
            .sortedByDescending { it.second }
            .take(((expectedSpeakers ?: 1) - 1).coerceAtLeast(0))
            .map { it.first }
        val cluster = IntArray(spans.size)
        order.forEachIndexed { pos, idx -> cluster[idx] = cuts.count { it <= pos } }
        val names = mutableMapOf<Int, String>()
        return spans.mapIndexed { i, r ->
            VoicedSpan(
                start = r.first * FRAME / RATE.toDouble(),
                end = (r.last + 1) * FRAME / RATE.toDouble(),
                speaker = names.getOrPut(cluster[i]) { "S${names.size + 1}" },
                loudness = r.map { rms[it].toDouble() }.average(),
            )
        }
    }

    /** A WAV file (PCM 16 bit, mono, 16 kHz) of [samples]. */
    fun wav(samples: FloatArray): ByteArray {
        val buf = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { buf.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
        return buf.array()
    }

    /** Parts of a multipart/form-data [body] by field name (ISO-8859-1 keeps the bytes as they are). */
    fun multipart(contentType: String?, body: ByteArray): Map<String, ByteArray> {
        val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
        if (boundary.isNullOrEmpty()) return emptyMap()
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1)
                ?: return@mapNotNull null
            name to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }
}
