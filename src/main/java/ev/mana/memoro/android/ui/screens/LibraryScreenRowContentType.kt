package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity

/** `items(contentType = …)` entity projection for the Memos list. */
internal class LibraryScreenRowContentType(
    private val contentType: (MemoEntity) -> Any,
    private val items: List<MemoEntity>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
