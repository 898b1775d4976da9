package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

class MemoRepository(
    private val dao: MemoDao,
    private val client: MemoroClient,
    private val auth: AuthClient,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val templateDao: MemoryTemplateDao,
    private val localMemoryDao: LocalMemoryDao,
    private val assist: OnDeviceAssist?,
) {
    // Noch nicht gesicherte Server-Vorlagen (nur wenn angemeldet)
    suspend fun templateCatalog(): List<ServerRecipe> {
        if (auth.currentSubject() == null) return emptyList()
        val have = templateDao.all().mapNotNull { it.serverRecipeId }.toSet()
        // Any failure yields an empty list. Recipes already stored locally under their
        // serverRecipeId are filtered out.
        return try { client.recipeCatalog().filter { it.id !in have } } catch (_: Throwable) { emptyList() }
    }

    // On-Device: laufe jede autoEnabled-Vorlage ueber das Transcript und sichere das Ergebnis
    // als lokale Erinnerung. Offline-first -- kein Server/Cloud noetig.
    // Idempotent ueber memoId+templateKey.
    suspend fun runAutoTemplates(memoId: String) {
        val assistant = assist ?: return
        val memo = dao.byId(memoId) ?: return
        val transcript = memo.transcript?.takeIf { it.isNotBlank() } ?: return
        val templates = templateDao.autoEnabled()
        if (templates.isEmpty()) return
        val model = settings.currentLlmModel()
        // Numbering continues after this memo's highest sortOrder, e.g. existing 0, 1, 2 gives 3.
        // With no memories it starts at 0 (-1 + 1).
        var order = (localMemoryDao.forMemo(memoId).maxOfOrNull { it.sortOrder } ?: -1) + 1
        for (t in templates) {
            // A template that already has a memory for this memo is skipped, so repeated runs add
            // nothing twice.
            if (localMemoryDao.forMemoAndTemplate(memoId, t.key) != null) continue
            val prompt = t.promptSmall?.takeIf { it.isNotBlank() } ?: t.prompt
            // A null or blank result skips only this template. The others still run, and no order
            // slot is used.
            val result = assistant.generateFromTemplate(transcript, prompt, model) ?: continue
            if (result.isBlank()) continue
            localMemoryDao.upsert(LocalMemoryEntity(
                id = UUID.randomUUID().toString(),
                memoId = memoId,
                title = t.name,
                content = result,
                source = "template",
                templateKey = t.key,
                updatedAt = Clock.System.now().toString(),
                sortOrder = order++,
            ))
        }
    }

    suspend fun localMemories(memoId: String): List<LocalMemoryEntity> = localMemoryDao.forMemo(memoId)
    suspend fun deleteLocalMemory(id: String) = localMemoryDao.delete(id)

    // Sprachnotiz an ein bestehendes Memo anhaengen: erst auf den Server, dann den Status
    // lokal auf "transcribing" setzen.
    suspend fun appendRecording(id: String, file: File, durationSec: Int): AskResult {
        val m = dao.byId(id) ?: return AskResult.Failed("Memo weg")
        val serverId = m.serverId ?: return AskResult.Failed("Erst hochladen (anmelden).")
        val result = try { client.appendRecording(serverId, file, durationSec) }
            catch (t: Throwable) { AskResult.Failed(t.message ?: "Fehler") }
        // On failure the local file stays and the status is unchanged, so the upload can be
        // retried.
        if (result !is AskResult.Ok) return result
        // Lokale Aufnahme nach erfolgreichem Upload entfernen
        runCatching { file.delete() }
        dao.update(m.copy(status = "transcribing"))
        // Runs in the background. The result returns before transcription finishes.
        scope.launch { transcribeAppended(id, serverId) }
        return result
    }

}
