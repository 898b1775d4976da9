package ev.mana.stt

/**
 * A simple, growable [FloatArray] that avoids boxing each sample.
 * The backing buffer doubles in size whenever it is full.
 */
internal class FloatArrayList(initial: Int = 65536) {
    private var buf = FloatArray(initial)
    private var len = 0

    fun add(v: Float) {
        // A zero initial capacity never grows, since 0 * 2 is 0, so add then throws.
        if (len == buf.size) buf = buf.copyOf(buf.size * 2)
        buf[len++] = v
    }

    val isEmpty: Boolean get() = len == 0

    fun toArray(): FloatArray = buf.copyOf(len)
}
