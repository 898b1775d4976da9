package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity

/** `items(key = …)` id projection for the Memos list. */
internal class LibraryScreenRowKey(
    private val key: (MemoEntity) -> Any,
    private val items: List<MemoEntity>,
) : (Int) -> Any {
    /**
     * Index must be within items; out-of-range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
