package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity

/** `items(contentType = …)` entity projection for the nested Memos list. */
internal class LibraryScreenItemContentType(
    private val contentType: (MemoEntity) -> Any,
    private val items: List<MemoEntity>,
) : (Int) -> Any {
    /**
     * Index outside items throws IndexOutOfBoundsException; no null content type is possible.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
