package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity

/**
 * A group of memos identified by [key] and shown under the header [label].
 */
data class MemoSection(
    val key: String,
    val label: String,
    val memos: List<MemoEntity>,
)
