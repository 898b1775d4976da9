package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class MemoRepository(
    private val dao: MemoDao,
    private val client: MemoroClient,
    private val auth: AuthClient,
) {
    /** Speakers present in an entry: server-owned metadata labels ↔ transcript speaker ids. */
    suspend fun speakers(id: String): List<SpeakerInfo> {
        val serverId = dao.byId(id)?.serverId ?: return emptyList()
        if (auth.currentSubject() == null) return emptyList()
        // Any fetch or decode failure yields an empty list instead of throwing.
        val memo = runCatching { client.fetchMemo(serverId).memo }.getOrNull() ?: return emptyList()
        val labels = memo.metadata?.get("speakerLabels") as? kotlinx.serialization.json.JsonObject
        // A set, so a speaker named in many utterances is listed once.
        val ids = linkedSetOf<String>()
        when (val s = memo.source?.get("speakers")) {
            is JsonArray -> s.forEach { (it as? JsonPrimitive)?.contentOrNull?.let(ids::add) }
            is kotlinx.serialization.json.JsonObject -> ids += s.keys
            else -> {}
        }
        // No explicit speaker list: collect the speaker ids named in the utterances.
        if (ids.isEmpty()) {
            (memo.source?.get("utterances") as? JsonArray)?.forEach { utt -> ((utt as? kotlinx.serialization.json.JsonObject)?.get("speaker") as? JsonPrimitive)?.contentOrNull?.let(ids::add) }
        }
        // Ids are sorted, and unlabeled speakers get an empty label, e.g. "S2","S1" become S1 then
        // S2.
        return ids.sorted().map { sid -> SpeakerInfo(sid, (labels?.get(sid) as? JsonPrimitive)?.contentOrNull ?: "") }
    }

    /** Rename speakers for one entry. */
    suspend fun setSpeakerLabels(id: String, labels: Map<String, String>) {
        val serverId = dao.byId(id)?.serverId ?: return
        // Server errors are swallowed, so the caller gets no signal that the rename failed.
        runCatching { client.setSpeakerLabels(serverId, labels) }
    }

    /** Merge speakers within an entry: relabel from→to. */
    suspend fun mergeSpeakers(id: String, from: List<String>, to: String) {
        val serverId = dao.byId(id)?.serverId ?: return
        if (from.isEmpty()) return
        runCatching { client.mergeSpeakers(serverId, from, to) }
    }

    /**
     * Uploads an entry now when signed in, clearing its local-only flag first.
     * Returns false when signed out or the entry is missing.
     */
    suspend fun uploadNow(id: String): Boolean {
        if (auth.currentSubject() == null) return false
        val e = dao.byId(id) ?: return false
        // Already uploaded, so it counts as success without uploading again.
        if (e.serverId != null) return true
        if (e.isLocalOnly) dao.update(e.copy(isLocalOnly = false))
        tryUpload(id)
        // True once an upload was attempted, whatever its outcome.
        return true
    }
}
