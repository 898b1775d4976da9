package ev.mana.memoro.android.ui.screens

/** Default `items(contentType = …)` that yields no content type for any item. */
internal object LibraryScreenNoContentType : (Any?) -> Any? {
    /**
     * Returning null leaves every item without a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
