package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient

class MemoRepository(
    private val dao: MemoDao,
    private val auth: AuthClient,
) {
    private val client = MemoroClient(auth)

    /** Pulls the server copy of memo [id] and overwrites the local headline,
     *  transcript and tags with it. Keeps the local headline and transcript
     *  where the server has none. Does nothing if the memo isn't synced,
     *  nobody is signed in, or the fetch fails. */
    suspend fun refreshDetail(id: String) {
        val row = dao.byId(id) ?: return
        val sid = row.serverId ?: return
        if (auth.currentSubject() == null) return
        val detail = runCatching { client.fetchMemo(sid) }.getOrNull() ?: return
        dao.update(
            row.copy(
                headline = detail.memo.headline ?: row.headline,
                transcript = detail.memo.transcript ?: row.transcript,
                tags = encodeTags(detail.tags.map { it.toLocal() }),
            )
        )
    }

    // --- Tags (server-user scoped) ---
    //
    // The mobile keeps a denormalized JSON copy of a memo's tags in
    // `MemoEntity.tags`. The entry points below change the tags through
    // the API and patch the local cache only on success; failures leave
    // the cache untouched.

    suspend fun allTags(): List<LocalTag> =
        if (auth.currentSubject() == null) emptyList()
        else runCatching { client.listTags().map { it.toLocal() } }.getOrElse { emptyList() }

    suspend fun addTag(id: String, tag: LocalTag) {
        val row = dao.byId(id) ?: return
        val sid = row.serverId ?: return
        // getOrElse returns from addTag itself, so a failed link leaves the cached tags unchanged.
        runCatching { client.linkTag(sid, tag.id) }.getOrElse { return }
        // distinctBy keeps the first entry per id, so a tag already cached keeps its stored copy
        // and the new one is dropped.
        val mergedDupes = (row.tags + tag).distinctBy(LocalTag::id)
        dao.update(row.copy(tags = encodeTags(mergedDupes)))
    }

    suspend fun removeTag(id: String, tagId: String) {
        val row = dao.byId(id) ?: return
        val sid = row.serverId ?: return
        runCatching { client.unlinkTag(sid, tagId) }.getOrElse { return }
        // An id absent from the cache leaves the list as it was, but the row is still rewritten.
        val cleared = row.tags.filter { it.id != tagId }
        dao.update(row.copy(tags = encodeTags(cleared)))
    }

    /** Creates a new tag named [name] (trimmed) on the server and links it
     *  to [id]. Silently does nothing if the memo isn't synced or the
     *  request fails. */
    suspend fun createAndAddTag(id: String, name: String) {
        val row = dao.byId(id) ?: return
        if (row.serverId == null) return
        val created = runCatching { client.createTag(name.trim()) }.getOrNull() ?: return
        // addTag reloads the row, so its cache update starts from the stored tags rather than this
        // earlier read.
        addTag(id, created.toLocal())
    }

    // First sentence of [text], or the whole trimmed text if there is none, cut to 80 chars.
    private fun firstSentence(text: String): String {
        val trimmed = text.trim()
        // Splits on whitespace that follows . ! or ?, keeping the mark. For example, "Done. Next
        // step" gives "Done.".
        return trimmed.split(Regex("(?<=[.!?])\\s")).firstOrNull()?.trim().orEmpty()
            .ifEmpty { trimmed }
            .take(80)
    }
}
