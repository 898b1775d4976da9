package ev.mana.memoro.android.data

/** Sync-status values for [MemoEntity], stored as a string. */
object MemoStatus {
    /**
     * These strings are persisted, so renaming one orphans already stored rows.
     */
    const val UPLOADING = "uploading"
    const val TRANSCRIBING = "transcribing"
    const val DONE = "done"
    const val ERROR = "error"

    /** Recording captured locally. */
    const val LOCAL = "local"
}
