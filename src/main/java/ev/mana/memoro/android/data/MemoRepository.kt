package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock

class MemoRepository(
    private val dao: MemoDao,
    private val client: MemoroClient,
    private val auth: AuthClient,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val templateDao: MemoryTemplateDao,
    private val localMemoryDao: LocalMemoryDao,
    /** Optional on-device transcriber; null when not provided. */
    private val onDeviceStt: OnDeviceTranscriber? = null,
    /** Optional on-device assist; null when not provided. */
    private val assist: OnDeviceAssist? = null,
    /** Optional callback taking two strings; null when not provided. */
    private val onMemoDone: ((String, String) -> Unit)? = null,
) {
    val memos: Flow<List<MemoEntity>> = dao.observeAll()
    private val templates = templateDao.observeAll()

    suspend fun byId(id: String): MemoEntity? = dao.byId(id)

    suspend fun latest(limit: Int): List<MemoEntity> = dao.latest(limit)

    /** Stores a new local memo for a recorded audio file and returns its id.
     *  [expectedSpeakers] is an optional speaker-count hint; values below 1
     *  are stored as null. */
    suspend fun saveRecording(file: File, durationSec: Int, expectedSpeakers: Int? = null): String {
        // The local id is a random UUID, and serverId is left unset.
        val id = UUID.randomUUID().toString()
        dao.upsert(
            MemoEntity(
                id = id,
                localPath = file.absolutePath,
                createdAt = Clock.System.now().toString(),
                durationSec = durationSec,
                status = "local",
                expectedSpeakers = expectedSpeakers?.takeIf { it > 0 },
            ),
        )
        return id
    }

    suspend fun delete(id: String) {
        val m = dao.byId(id)
        // Any failure deleting the file is swallowed, so the row is still removed.
        m?.localPath?.let { runCatching { File(it).delete() } }
        dao.delete(id)
    }

    /** Pulls the server's memo list and merges it into the local store.
     *  Does nothing when there is no signed-in subject or the list request fails. */
    suspend fun pullRemote() {
        auth.currentSubject() ?: return
        val remote = runCatching { client.listMemos() }.getOrNull() ?: return
        // Match by server id first, then by local id.
        val localByServerId = dao.withServerId().associateBy { it.serverId }
        // Rows inserted by an earlier pull use the server id as their local id, so the fallback
        // lookup by id finds them and each remote entry ends in one update or one insert.
        remote.forEach { r ->
            val existing = localByServerId[r.id] ?: dao.byId(r.id)
            if (existing != null) {
                // A server id already linked to the row is kept; only a missing one is filled from
                // the remote entry.
                dao.update(
                    existing.copy(
                        title = r.title ?: existing.displayName,
                        headline = r.headline ?: existing.headline,
                        pinned = r.isPinned,
                        durationSec = r.durationSeconds ?: existing.durationSec,
                        serverId = existing.serverId ?: r.id,
                        // createdAt is not touched; the local copy wins here.
                    ),
                )
            } else {
                // A remote memo with no local match is stored as done, taking the current time
                // when createdAt is absent and 0 when the duration is absent.
                dao.upsert(
                    MemoEntity(
                        id = r.id,
                        serverId = r.id,
                        createdAt = r.createdAt ?: Clock.System.now().toString(),
                        durationSec = r.durationSeconds ?: 0,
                        title = r.title,
                        headline = r.headline,
                        pinned = r.isPinned,
                        status = "done",
                    ),
                )
            }
        }
    }

    suspend fun audioUrl(id: String): String? {
        val m = dao.byId(id) ?: return null
        val sid = m.serverId ?: return null
        // Returns null when the memo has no row, has no server id, or the URL request throws;
        // exceptions are not rethrown.
        return runCatching { client.audioUrl(sid) }.getOrNull()
    }
}
