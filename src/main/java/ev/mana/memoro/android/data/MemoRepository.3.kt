package ev.mana.memoro.android.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MemoRepository(
    private val dao: MemoDao,
    val client: MemoroClient,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val onDeviceStt: OnDeviceTranscriber?,
    private val assist: OnDeviceAssist?,
    private val onMemoDone: ((String, String?) -> Unit)?,
) {
    /** Poll the server for a background transcription until a transcript
     *  or headline appears (at most 30 tries, 3 s apart). Notifies on
     *  success; gives up silently after the last try. */
    internal suspend fun poll(id: String, serverId: String) {
        // 30 tries at 3000 ms each means waiting about 90 s in total.
        repeat(30) { _ ->
            kotlinx.coroutines.delay(3000)
            // A failed fetch or a null result only ends this try. return@repeat moves on to the
            // next one and does not leave poll.
            val r = runCatching { client.fetchMemo(serverId) }.getOrNull() ?: return@repeat
            if (!r.memo.transcript.isNullOrBlank() || !r.memo.headline.isNullOrBlank()) {
                // If the memo was deleted locally in the meantime, polling stops without
                // notifying.
                val cur = dao.byId(id) ?: return
                dao.update(cur.copy(
                    headline = r.memo.headline,
                    transcript = r.memo.transcript,
                    status = "done",
                    tagsJson = encodeTags(r.tags.map { it.toLocal() }),
                ))
                onMemoDone?.invoke(id, r.memo.headline)
                scope.launch { notifyPollDone(id) }
                return
            }
        }
    }

    private suspend fun transcribeLocally(id: String) {
        val stt = onDeviceStt ?: return
        val memo = dao.byId(id) ?: return
        // Memos that are already done or already linked to a server record are left alone.
        if (memo.status == "done" || memo.serverId != null) return
        val localPath = memo.localPath ?: return
        val model = settings.currentSttModel()
        // A model that isn't ready marks the memo as an error instead of leaving it pending.
        if (!stt.isReady(model)) {
            dao.update(memo.copy(status = "error"))
            return
        }
        dao.update(memo.copy(status = "transcribing"))
        val r = runCatching { stt.transcribe(File(localPath), model) }.getOrNull()
        if (r == null || r.text.isBlank()) {
            val cur = dao.byId(id) ?: return
            dao.update(cur.copy(status = "error"))
            return
        }
        // On-device LLM title. Null if disabled or failed → falls back
        // to the transcript's first sentence.
        val title = runCatching {
            assist?.suggestTitle(r.text, r.language, settings.currentLlmModel())
        }.getOrNull()
        val headline = title ?: firstSentence(r.text)
        // Re-read after the slow transcription so the update starts from the current row, not the
        // copy read before it.
        val cur = dao.byId(id) ?: return
        dao.update(cur.copy(
            headline = headline,
            transcript = r.text,
            status = "done",
        ))
        onMemoDone?.invoke(id, headline)
        scope.launch { notifyTranscribeDone(id) }
    }

}
