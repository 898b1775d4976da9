package ev.mana.stt

import java.io.DataInputStream
import java.io.EOFException
import java.io.File

/**
 * Liest WAV-Dateien (RIFF, PCM 16 Bit little-endian) als Mono-Float-PCM in -1..1 mit 16 kHz.
 * Mehrere Kanäle werden gemittelt, andere Raten per [Pcm.resampleLinear] umgerechnet.
 */
object AudioDecoder {
    private const val TARGET_RATE = 16_000

    /** Dekodiert [file]; wirft [SttError], wenn es kein WAV mit PCM 16 Bit ist. */
    fun decodeToMono16k(file: File): FloatArray =
        DataInputStream(file.inputStream().buffered(64 * 1024)).use { input ->
            try {
                decode(input, file.name)
            } catch (e: EOFException) {
                throw SttError("WAV-Datei ist abgeschnitten: ${file.name}", e)
            }
        }

    private fun decode(input: DataInputStream, name: String): FloatArray {
        val riff = ByteArray(12)
        val isWav = runCatching { input.readFully(riff) }.isSuccess && riff.ascii(0) == "RIFF" && riff.ascii(8) == "WAVE"
        if (!isWav) throw SttError("Keine WAV-Datei: $name")
        var channels = 0
        var rate = 0
        val header = ByteArray(8)
        while (true) {
            input.readFully(header)
            val size = header.le32(4)
            // Chunks are padded to an even length.
            val padded = size + (size and 1L)
            when (header.ascii(0)) {
                "fmt " -> {
                    if (size !in 16L..4096L) throw SttError("WAV-Formatangabe ungültig: $name")
                    val fmt = ByteArray(padded.toInt()).also { input.readFully(it) }
                    val format = fmt.le16(0)
                    // WAVE_FORMAT_EXTENSIBLE carries the real format in the first two bytes of its sub-format GUID.
                    val pcm = format == 1 || (format == 0xFFFE && size >= 26 && fmt.le16(24) == 1)
                    val bits = fmt.le16(14)
                    channels = fmt.le16(2)
                    rate = fmt.le32(4).toInt()
                    if (!pcm || bits != 16 || channels < 1 || rate <= 0) {
                        throw SttError("Nicht unterstütztes WAV-Format (Format $format, $bits Bit) in $name; erwartet PCM 16 Bit.")
                    }
                }
                "data" -> {
                    if (channels == 0) throw SttError("WAV ohne Formatangabe vor den Daten: $name")
                    // A writer that stopped before fixing the header leaves 0 or 0xFFFFFFFF: read to the end.
                    val limit = if (size == 0L || size == 0xFFFFFFFFL) Long.MAX_VALUE else size
                    return Pcm.resampleLinear(readMono(input, limit, channels), rate, TARGET_RATE)
                }
                else -> skipFully(input, padded)
            }
        }
    }

    /** Reads up to [limit] bytes of interleaved PCM16 frames and averages the channels. */
    private fun readMono(input: DataInputStream, limit: Long, channels: Int): FloatArray {
        val frameBytes = 2 * channels
        val buf = ByteArray(frameBytes * 4096)
        val out = FloatArrayList()
        var remaining = limit
        var carry = 0
        while (remaining > 0) {
            val n = input.read(buf, carry, minOf((buf.size - carry).toLong(), remaining).toInt())
            if (n < 0) break
            remaining -= n
            val total = carry + n
            val frames = total / frameBytes
            for (f in 0 until frames) {
                var sum = 0
                for (c in 0 until channels) {
                    val i = f * frameBytes + 2 * c
                    sum += ((buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)).toShort().toInt()
                }
                out.add(sum / (channels * 32768f))
            }
            // A frame split across two reads is kept for the next one; a trailing partial frame is dropped.
            carry = total - frames * frameBytes
            System.arraycopy(buf, frames * frameBytes, buf, 0, carry)
        }
        return out.toArray()
    }

    private fun skipFully(input: DataInputStream, bytes: Long) {
        var left = bytes
        while (left > 0) {
            val n = input.skip(left)
            if (n <= 0) {
                if (input.read() < 0) throw EOFException()
                left--
            } else {
                left -= n
            }
        }
    }

    private fun ByteArray.ascii(at: Int): String = String(this, at, 4, Charsets.US_ASCII)

    private fun ByteArray.le16(at: Int): Int = (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8)

    private fun ByteArray.le32(at: Int): Long = le16(at).toLong() or (le16(at + 2).toLong() shl 16)
}
