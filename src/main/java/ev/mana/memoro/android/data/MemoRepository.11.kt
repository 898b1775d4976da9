package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient

class MemoRepository(
    private val dao: MemoDao,
    internal val client: MemoroClient,
    private val auth: AuthClient,
    private val settings: SettingsStore,
) {
    suspend fun retryTranscription(id: String) {
        // On-device preference bypasses the server-id and sign-in checks below.
        if (settings.currentTranscriptionPreference().isOnDevice) return transcribeLocally(id)
        val row = dao.byId(id) ?: return
        val serverId = row.serverId ?: return
        if (auth.currentSubject() == null) return
        // Client failures are swallowed; the row is marked transcribing and polled only after the
        // server accepts.
        runCatching { client.retryTranscription(serverId) }.onSuccess {
            dao.update(row.copy(status = "transcribing"))
            poll(id, serverId)
        }
    }

    suspend fun statistics(): Statistics? {
        if (auth.currentSubject() == null) return null
        return runCatching { client.fetchStatistics() }.getOrNull()
    }

    /**
     * Unfinished rows without a server id.
     */
    suspend fun localOnlyCount(): Int =
        dao.unfinished().count { it.serverId == null }

    suspend fun keepLocal() { dao.markAllLocalOnly() }

    suspend fun syncPending() {
        dao.unfinished().forEach { tryUpload(it.id) }
    }

}
