package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity

/** `items(key = …)` id projection for the nested Memos list. */
internal class LibraryScreenItemKey(
    private val key: (MemoEntity) -> Any?,
    private val items: List<MemoEntity>,
) : (Int) -> Any? {
    /**
     * Key may return null here; index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
