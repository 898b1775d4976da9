package ev.mana.memoro.android.data

/** Audio recording UI state. */
data class RecordingUi(
    val status: RecStatus = RecStatus.IDLE,
    val elapsedSec: Int = 0,
    val levels: List<Float> = emptyList(),
)
