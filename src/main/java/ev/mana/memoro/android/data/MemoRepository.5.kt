package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class MemoRepository(
    private val dao: MemoDao,
    val client: MemoroClient,
    private val auth: AuthClient,
) {
    /** Cross-Memo-Sicht: Memories der neuesten Memos mit Server-ID, hoechstens maxMemos Memos.
        Neueste Memos zuerst. Ohne Anmeldung leer. */
    suspend fun allMemories(maxMemos: Int = 25): List<MemoryEntry> {
        if (auth.currentSubject() == null) return emptyList()
        // Sorting before take keeps the newest maxMemos. maxMemos 0 gives an empty list, and a
        // negative value makes take throw IllegalArgumentException.
        val recent = dao.withServerId().sortedByDescending { it.createdAt }.take(maxMemos)
        // Memories der Memos parallel laden
        val withRemote = coroutineScope {
            // loadMemories swallows fetch errors, so the parallel loads do not abort each other.
            // Each memo gets its own entry, even when its list is empty.
            recent.map { memo -> async { MemoryEntry(memo, loadMemories(memo.id)) } }.awaitAll()
        }
        return withRemote.sortedByDescending { it.memo.createdAt }
    }

    suspend fun loadMemories(id: String): List<ServerMemory> {
        val memo = dao.byId(id) ?: return emptyList()
        val serverId = memo.serverId ?: return emptyList()
        if (auth.currentSubject() == null) return emptyList()
        // A failed fetch yields an empty list, so one unreachable memo leaves its entry empty
        // instead of failing the whole cross-memo view.
        return runCatching { client.fetchMemo(serverId).memories }.getOrDefault(emptyList())
    }

    /**
     * "Fragen an dein Memo": asks the backend a question about this memo.
     * Needs a server-saved memo.
     */
    suspend fun ask(id: String, question: String): AskResult {
        val memo = dao.byId(id) ?: return AskResult.Failed("Memo weg")
        val serverId = memo.serverId ?: return AskResult.Failed("Erst hochladen (anmelden).")
        return runCatching { client.askQuestion(serverId, question.trim()) }
            .getOrElse { AskResult.Failed(it.message ?: "Fehler") }
    }

    /** Ein einzelnes Memory eines Memos entfernen. Best-effort: Fehler werden still geschluckt. */
    suspend fun deleteMemory(id: String, memoryId: String) {
        val memo = dao.byId(id) ?: return
        val serverId = memo.serverId ?: return
        runCatching { client.deleteMemory(serverId, memoryId) }
    }

    /** Bearbeite ein Memory (Titel + Inhalt). Best-effort, still bei Fehler. */
    suspend fun editMemory(id: String, memoryId: String, title: String, content: String) {
        val memo = dao.byId(id) ?: return
        val serverId = memo.serverId ?: return
        runCatching { client.editMemory(serverId, memoryId, title.trim(), content.trim()) }
    }

    /** Wort-Ersetzung in einem Memo. Best-effort: bei Fehler null. Sonst die Anzahl,
        die der Server meldet, nach einem Memo-Refresh. */
    suspend fun findReplace(
        id: String,
        find: String,
        replace: String,
        caseSensitive: Boolean,
    ): Int? {
        val memo = dao.byId(id) ?: return null
        val serverId = memo.serverId ?: return null
        return runCatching {
            client.findReplace(serverId, find, replace, caseSensitive)
        }.getOrNull()?.also {
            // Runs only when the server call succeeded, so a failed replace leaves the local
            // detail untouched.
            refreshDetail(id)
        }.let { it?.toInt() }
    }

}
