package ev.mana.memoro.android.data

/** One browsable Memory entry: the extracted [memory] plus the memo it came from. */
data class MemoryEntry(
    val memory: ServerMemory,
    val memoId: String,
    val memoTitle: String,
    val memoDateIso: String,
)
