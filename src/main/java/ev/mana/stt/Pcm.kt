package ev.mana.stt

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/** PCM-Hilfen. */
object Pcm {

    /**
     * Lineare 1-D-Interpolation von [src] (Samplerate [srcRate]) auf [dstRate].
     * Einkanaliges Float-PCM. Bei gleicher Rate bleibt das Array unverändert
     * (kein Kopier-Overhead).
     */
    fun resampleLinear(src: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
        require(srcRate > 0 && dstRate > 0) { "Sample-Raten müssen positiv sein." }
        // Same rate (and empty input below) returns src itself, not a copy.
        if (srcRate == dstRate) return src
        if (src.isEmpty()) return src

        val ratio = dstRate.toDouble() / srcRate.toDouble()
        // Never zero: one sample at 16000→8000 gives 0.5, truncated to 0, raised to 1.
        val outLen = (src.size * ratio).toInt().coerceAtLeast(1)
        val out = FloatArray(outLen)
        for (i in 0 until outLen) {
            val pos = i / ratio                 // Position im Quell-Array
            val idx = pos.toInt()
            val frac = (pos - idx).toFloat()
            val a = src[idx]
            // The last sample pairs with itself, never reading past the end.
            val b = src[(idx + 1).coerceAtMost(src.size - 1)]
            out[i] = a * (1f - frac) + b * frac
        }
        return out
    }
}
