package ev.mana.memoro.android.data

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** A finished recording: the WAV file and its length in whole seconds (at least 1). */
data class RecordedAudio(val file: File, val durationSec: Int)

/**
 * Records the microphone through [AudioRecord] into a WAV file (PCM 16-bit LE, mono, 16 kHz) under
 * `filesDir/recordings/`. One recording at a time; [state] drives the recording panel.
 */
class AudioRecorder(context: Context) {

    private val dir = File(context.applicationContext.filesDir, "recordings")

    private val _state = MutableStateFlow(RecordingUi())
    val state: StateFlow<RecordingUi> = _state.asStateFlow()

    private var record: AudioRecord? = null
    private var out: RandomAccessFile? = null
    private var file: File? = null
    private var reader: Thread? = null
    @Volatile private var reading = false
    // Written by the reader thread while it runs; read here only after it is joined.
    private var dataBytes = 0L
    // Recording time of the finished (paused) segments.
    private var recordedMs = 0L
    private var segmentStartNs = 0L

    /** Starts a new recording. False when one is already running or the microphone can't be opened. */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun start(): Boolean {
        if (_state.value.status != RecStatus.IDLE) return false
        val f = File(dir.apply { mkdirs() }, "${UUID.randomUUID()}.wav")
        val rec = try {
            val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(min, CHUNK_SAMPLES * 2 * 4),
            )
        } catch (e: Exception) {
            return false
        }
        val raf = runCatching { RandomAccessFile(f, "rw").apply { write(wavHeader(0)) } }.getOrNull()
        if (raf == null || rec.state != AudioRecord.STATE_INITIALIZED || !startRecord(rec)) {
            rec.release()
            runCatching { raf?.close() }
            f.delete()
            return false
        }
        file = f
        out = raf
        record = rec
        dataBytes = 0
        recordedMs = 0
        _state.value = RecordingUi(status = RecStatus.RECORDING)
        startReader()
        return true
    }

    @Synchronized
    fun pause() {
        if (_state.value.status != RecStatus.RECORDING) return
        haltReader()
        runCatching { record?.stop() }
        _state.update { it.copy(status = RecStatus.PAUSED, elapsedSec = (recordedMs / 1000).toInt()) }
    }

    @Synchronized
    fun resume() {
        val rec = record ?: return
        if (_state.value.status != RecStatus.PAUSED || !startRecord(rec)) return
        _state.update { it.copy(status = RecStatus.RECORDING) }
        startReader()
    }

    /** Finishes the recording; null when nothing is recording or no samples arrived (the file is then deleted). */
    @Synchronized
    fun stop(): RecordedAudio? {
        if (_state.value.status == RecStatus.IDLE) return null
        haltReader()
        val f = file
        val bytes = dataBytes
        val ok = runCatching {
            out?.run {
                seek(0)
                write(wavHeader(bytes))
            }
        }.isSuccess
        release()
        if (f == null || !ok || bytes == 0L) {
            f?.delete()
            return null
        }
        val seconds = (bytes / 2.0 / SAMPLE_RATE).roundToInt().coerceAtLeast(1)
        return RecordedAudio(f, seconds)
    }

    /** Drops the current recording and its file; does nothing while idle. */
    @Synchronized
    fun discard() {
        if (_state.value.status == RecStatus.IDLE) return
        haltReader()
        val f = file
        release()
        f?.delete()
    }

    private fun startRecord(rec: AudioRecord): Boolean = try {
        rec.startRecording()
        rec.recordingState == AudioRecord.RECORDSTATE_RECORDING
    } catch (e: Exception) {
        false
    }

    private fun release() {
        runCatching { record?.stop() }
        runCatching { record?.release() }
        runCatching { out?.close() }
        record = null
        out = null
        file = null
        dataBytes = 0
        recordedMs = 0
        _state.value = RecordingUi()
    }

    private fun startReader() {
        val rec = record ?: return
        val raf = out ?: return
        val baseMs = recordedMs
        segmentStartNs = System.nanoTime()
        reading = true
        reader = Thread({ readLoop(rec, raf, baseMs, segmentStartNs) }, "AudioRecorder").apply { start() }
    }

    /** Stops the reader thread and adds its segment to [recordedMs]. */
    private fun haltReader() {
        val t = reader ?: return
        reading = false
        t.join()
        reader = null
        recordedMs += (System.nanoTime() - segmentStartNs) / 1_000_000
    }

    private fun readLoop(rec: AudioRecord, raf: RandomAccessFile, baseMs: Long, startNs: Long) {
        val samples = ShortArray(CHUNK_SAMPLES)
        val bytes = ByteBuffer.allocate(CHUNK_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (reading) {
            val n = rec.read(samples, 0, samples.size)
            val wallMs = baseMs + (System.nanoTime() - startNs) / 1_000_000
            if (n <= 0) {
                Thread.sleep(10)
                continue
            }
            bytes.clear()
            bytes.asShortBuffer().put(samples, 0, n)
            try {
                raf.write(bytes.array(), 0, n * 2)
            } catch (e: Exception) {
                break
            }
            dataBytes += n * 2L
            val level = level(samples, n)
            _state.update { s ->
                if (s.status != RecStatus.RECORDING) s
                else s.copy(elapsedSec = (wallMs / 1000).toInt(), levels = (s.levels + level).takeLast(MAX_LEVELS))
            }
            // A source that answers faster than real time (an emulated one) is held to the clock.
            val aheadMs = dataBytes * 1000 / 2 / SAMPLE_RATE - wallMs
            if (aheadMs > 0) Thread.sleep(aheadMs)
        }
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        /** 100 ms of audio: one waveform bar per read. */
        const val CHUNK_SAMPLES = SAMPLE_RATE / 10
        const val MAX_LEVELS = 120

        /** RMS level in dBFS mapped from -60..0 dB onto 0..1. */
        fun level(samples: ShortArray, n: Int): Float {
            var sum = 0.0
            for (i in 0 until n) sum += samples[i].toDouble() * samples[i]
            val rms = sqrt(sum / n) / 32768.0
            if (rms <= 0.0) return 0f
            return ((20 * log10(rms) + 60) / 60).toFloat().coerceIn(0f, 1f)
        }

        /** 44-byte RIFF/WAVE header for [dataBytes] bytes of PCM 16-bit mono. */
        fun wavHeader(dataBytes: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            putInt((36 + dataBytes).toInt())
            put("WAVE".toByteArray())
            put("fmt ".toByteArray())
            putInt(16)
            putShort(1) // PCM
            putShort(1) // mono
            putInt(SAMPLE_RATE)
            putInt(SAMPLE_RATE * 2) // byte rate
            putShort(2) // block align
            putShort(16) // bits per sample
            put("data".toByteArray())
            putInt(dataBytes.toInt())
        }.array()
    }
}
