package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import java.io.File

class MemoRepository(
    private val dao: MemoDao,
    internal val client: MemoroClient,
    private val auth: AuthClient,
    private val settings: SettingsStore,
) {

    /** Rename, on the server too when the memo is synced. A blank name clears it. */
    suspend fun rename(id: String, name: String) {
        val e = dao.byId(id) ?: return
        val clean = name.trim().ifBlank { null }
        dao.update(e.copy(name = clean))
        // Server failures are swallowed, so the local rename stands; a cleared name is sent as an
        // empty string.
        e.serverId?.let { runCatching { client.patchMemo(it, name = clean.orEmpty()) } }
    }

    /** Pin or unpin, on the server too when the memo is synced. */
    suspend fun setPinned(id: String, pinned: Boolean) {
        val e = dao.byId(id) ?: return
        dao.update(e.copy(pinned = pinned))
        e.serverId?.let { runCatching { client.patchMemo(it, pinned = pinned) } }
    }

    /** Upload a pending memo (no-op if already uploaded or no auth). */
    suspend fun tryUpload(id: String) {
        // On-device mode never uploads: transcribe locally instead.
        if (settings.currentTranscriptionPreference().isOnDevice) {
            // This runs before the auth check, so local transcription needs no signed-in subject.
            transcribeLocally(id)
            return
        }
        if (auth.currentSubject() == null) return
        val e = dao.byId(id) ?: return
        // Local-only or already uploaded memos are never sent again.
        if (e.status == "done" || e.serverId != null || e.isLocalOnly) return
        val file = e.localPath?.let(::File) ?: return
        dao.update(e.copy(status = "uploading"))
        // Re-read the preference at upload time.
        val transcribeWire = settings.currentTranscriptionPreference().wire
        val resp = runCatching {
            client.uploadMemo(
                file,
                durationSec = e.durationSec,
                createdAt = e.createdAtIso,
                transcribeWire = transcribeWire,
                expectedSpeakers = e.expectedSpeakers,
            )
        }.getOrNull()
        // A thrown upload and a reply without memoId both end here as "error"; copying from e
        // replaces the "uploading" status.
        if (resp?.memoId == null) {
            dao.update(e.copy(status = "error"))
            return
        }
        dao.update(e.copy(serverId = resp.memoId, status = "transcribing"))
        poll(id, resp.memoId)
    }

}
