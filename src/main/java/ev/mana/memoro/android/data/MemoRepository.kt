package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class MemoRepository(
    private val dao: MemoDao,
    internal val client: MemoroClient,
    private val auth: AuthClient,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val templateDao: MemoryTemplateDao,
    private val localMemoryDao: LocalMemoryDao,
    /** Optional on-device transcriber; null when not provided. */
    private val onDeviceStt: OnDeviceTranscriber? = null,
    /** Optional on-device assist; null when not provided. */
    private val assist: OnDeviceAssist? = null,
    /** Optional callback taking the memo id and its headline; null when not provided. */
    private val onMemoDone: ((String, String?) -> Unit)? = null,
) {
    val memos: Flow<List<MemoEntity>> = dao.observeAll()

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
                createdAtIso = Clock.System.now().toString(),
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
                        displayName = r.title ?: existing.displayName,
                        headline = r.headline ?: existing.headline,
                        isPinned = r.isPinned,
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
                        localPath = null,
                        serverId = r.id,
                        createdAtIso = r.createdAt ?: Clock.System.now().toString(),
                        durationSec = r.durationSeconds ?: 0,
                        displayName = r.title,
                        headline = r.headline,
                        isPinned = r.isPinned,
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

    /** Rename, on the server too when the memo is synced. A blank name clears it. */
    suspend fun rename(id: String, name: String) {
        val e = dao.byId(id) ?: return
        val clean = name.trim().ifBlank { null }
        dao.update(e.copy(displayName = clean))
        // Server failures are swallowed, so the local rename stands; a cleared name is sent as an
        // empty string.
        e.serverId?.let { runCatching { client.patchMemo(it, title = clean.orEmpty()) } }
    }

    /** Pin or unpin, on the server too when the memo is synced. */
    suspend fun setPinned(id: String, pinned: Boolean) {
        val e = dao.byId(id) ?: return
        dao.update(e.copy(isPinned = pinned))
        e.serverId?.let { runCatching { client.patchMemo(it, isPinned = pinned) } }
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
                recordingStartedAtIso = e.createdAtIso,
                transcriptionPreference = transcribeWire,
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
                scope.launch { runAutoTemplatesAfterPoll(id) }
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
        scope.launch { runAutoTemplatesAfterTranscription(id) }
    }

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
                tagsJson = encodeTags(detail.tags.map { it.toLocal() }),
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
        val merged = (row.tags + tag).distinctBy(LocalTag::id)
        dao.update(row.copy(tagsJson = encodeTags(merged)))
    }

    suspend fun removeTag(id: String, tagId: String) {
        val row = dao.byId(id) ?: return
        val sid = row.serverId ?: return
        runCatching { client.unlinkTag(sid, tagId) }.getOrElse { return }
        // An id absent from the cache leaves the list as it was, but the row is still rewritten.
        val remaining = row.tags.filter { it.id != tagId }
        dao.update(row.copy(tagsJson = encodeTags(remaining)))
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

    /** Cross-Memo-Sicht: Memories der neuesten Memos mit Server-ID, hoechstens maxMemos Memos.
        Neueste Memos zuerst. Ohne Anmeldung leer. */
    suspend fun allMemories(maxMemos: Int = 25): List<MemoryEntry> {
        if (auth.currentSubject() == null) return emptyList()
        // Sorting before take keeps the newest maxMemos. maxMemos 0 gives an empty list, and a
        // negative value makes take throw IllegalArgumentException.
        val recent = dao.withServerId().sortedByDescending { it.createdAtIso }.take(maxMemos)
        // Memories der Memos parallel laden
        val withRemote = coroutineScope { fetchAllMemories(recent, this@MemoRepository) }
        return withRemote.sortedWith(MemoryEntryDateComparator())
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
        }
    }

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

    /**
     * No-op unless the memo is mirrored locally, has a server id, a user is signed in and the
     * retry call succeeds; the detail is refreshed only after a successful retry.
     */
    suspend fun retryHeadline(id: String) {
        val mirror = dao.byId(id) ?: return
        val serverId = mirror.serverId ?: return
        if (auth.currentSubject() == null) return
        try { client.retryHeadline(serverId) } catch (_: Throwable) { return }
        // Takes the local id, not serverId.
        refreshDetail(id)
    }

    /** Übersetzen auf Anfrage: lässt das gesamte Transkript in [language] übersetzen. */
    suspend fun translate(id: String, language: String): AskResult = ask(
        id,
        "Übersetze das gesamte Transkript vollständig ins $language. Gib nur die Übersetzung aus, ohne Vorrede."
    )

    /** Server blueprints. Empty when signed out or when the request fails. */
    suspend fun blueprints(): List<ServerBlueprint> =
        if (auth.currentSubject() == null) emptyList() else try { client.listBlueprints() } catch (_: Throwable) { emptyList() }

    /** Applies a blueprint to the uploaded memo; failures come back as [AskResult.Failed]. */
    suspend fun applyBlueprint(id: String, blueprintId: String): AskResult {
        // A missing mirror and a memo never uploaded give the same user-facing message.
        val mirror = dao.byId(id) ?: return AskResult.Failed("Erst hochladen (anmelden).")
        val serverId = mirror.serverId ?: return AskResult.Failed("Erst hochladen (anmelden).")
        return try {
            client.applyBlueprint(serverId, blueprintId)
        } catch (t: Throwable) {
            AskResult.Failed(t.message ?: "Fehler")
        }
    }

    // --- recipes ---------------------------------------------------------------
    suspend fun recipes(): List<ServerRecipe> =
        if (auth.currentSubject() == null) emptyList()
        else try { client.myRecipes() } catch (_: Throwable) { emptyList() }

    /** Whole server catalog minus already-subscribed recipes. */
    suspend fun recipeCatalog(): List<ServerRecipe> =
        if (auth.currentSubject() == null) emptyList()
        else try { client.recipeCatalog().filter { !it.subscribed } } catch (_: Throwable) { emptyList() }

    /**
     * Any thrown error comes back as false, the same as a refused subscription.
     */
    suspend fun subscribeRecipe(recipeId: String): Boolean =
        try { client.subscribeRecipe(recipeId) } catch (_: Throwable) { false }

    /** Memoro-Vorlagen als Flow. */
    val templates: Flow<List<MemoryTemplateEntity>> = templateDao.observeAll()

    /** Startet ein Memory-Template (Prompt) für ein hochgeladenes Memo; Fehler werden als AskResult.Failed gemeldet. */
    suspend fun runRecipe(id: String, recipeId: String): AskResult {
        // A memo without serverId, or an unknown id, is reported as failed without any server
        // call.
        val srv = dao.byId(id)?.serverId ?: return AskResult.Failed("Erst hochladen (anmelden).")
        return try {
            client.runRecipe(recipeId, srv)
        } catch (e: Throwable) {
            // Exceptions without a message still yield a non-empty failure text.
            AskResult.Failed(e.message ?: "Fehler")
        }
    }

    /** Erstellt ein eigenes Memoro-Template; false ohne Anmeldung oder bei Fehler. */
    suspend fun createRecipe(title: String, prompt: String): Boolean {
        // Without a signed-in subject no request is sent.
        if (auth.currentSubject() == null) return false
        return try { client.createRecipe(title, prompt, null); true } catch (e: Throwable) { false }
    }

    /** Versionshistorie eines Templates (leer bei Fehler). */
    suspend fun recipeVersions(recipeId: String): List<RecipeVersionRow> =
        try { client.recipeVersions(recipeId) } catch (e: Throwable) { emptyList() }

    /** Legt eine neue Remote-Version des Templates an. */
    suspend fun pushRecipeVersion(recipeId: String, title: String, prompt: String): Boolean =
        try { client.createRecipeVersion(recipeId, title, prompt, null); true } catch (e: Throwable) { false }

    /** Meldet ein Template ab; false bei Fehler. */
    suspend fun unsubscribeRecipe(recipeId: String): Boolean =
        try { client.unsubscribeRecipe(recipeId) } catch (e: Throwable) { false }

    /** Built-in-Vorlagen anlegen – idempotent, inaktiv angelegt. */
    suspend fun seedBuiltInTemplates() {
        val existingKeys = templateDao.all().map { it.key }.toSet()
        // On an empty table built-ins take their list index as sortOrder; otherwise each missing
        // one is appended after the current maximum, e.g. max 4 with two missing gives 5 and 6.
        var sortOrder = (templateDao.maxSortOrder() ?: -1) + 1
        MEMORY_TEMPLATE_BUILT_INS.forEachIndexed { i, b ->
            if (b.key in existingKeys) return@forEachIndexed
            templateDao.upsert(MemoryTemplateEntity(
                id = UUID.randomUUID().toString(), key = b.key, name = b.name, prompt = b.prompt,
                isAutoEnabled = false, isBuiltIn = true, sortOrder = if (existingKeys.isNotEmpty()) sortOrder++ else i,
            ))
        }
    }

    /** Template im Auto-Modus aktivieren/deaktivieren. */
    suspend fun setTemplateAuto(id: String, enabled: Boolean) {
        // An unknown id is silently ignored.
        templateDao.byId(id)?.let { templateDao.update(it.copy(isAutoEnabled = enabled)) }
    }

    // ── Prompt templates (local store + optional server recipes) ──────────────

    /**
     * Add a new template.
     * If signed in, also persists as a server-side recipe via createRecipe.
     * Always writes locally (serverRecipeId may be null for guests or on error).
     */
    suspend fun addTemplate(name: String, prompt: String) {
        // New templates sort after all existing ones.
        val sortOrder = (templateDao.maxSortOrder() ?: -1) + 1
        // Try to persist server-side when signed in (best-effort; local save still happens)
        val recipeId: String? = if (auth.currentSubject() != null) {
            // A failed createRecipe is swallowed. The template is then saved local-only with a
            // random key and isServerOwned false.
            runCatching { client.createRecipe(name, prompt, null) }.getOrNull()
        } else null
        templateDao.upsert(
            MemoryTemplateEntity(
                id = java.util.UUID.randomUUID().toString(),
                // "recipe:<id>" if the server created a recipe, else a random UUID
                key = recipeId?.let { "recipe:$it" } ?: java.util.UUID.randomUUID().toString(),
                name = name,
                prompt = prompt,
                isBuiltIn = false,
                sortOrder = sortOrder,
                serverRecipeId = recipeId,
                isServerOwned = recipeId != null,
            )
        )
    }

    /**
     * Update an existing user template.
     * Always updates the local template.
     * If signed in AND this template is server-owned (has a serverRecipeId), also calls
     * createRecipeVersion to write a new version on the server.
     * Best-effort on server side — local edit is never reverted on failure.
     */
    suspend fun editTemplate(id: String, name: String, prompt: String) {
        // An unknown id is a silent no-op with no server call.
        val existing = templateDao.byId(id) ?: return
        // The local edit is written before the server call, so a server failure never rolls it
        // back. promptSmall is carried over unchanged.
        templateDao.update(existing.copy(name = name, prompt = prompt))

        val serverId = existing.serverRecipeId
        // Guests, and templates without a server id, are edited locally only.
        if (existing.isServerOwned && serverId != null && auth.currentSubject() != null) {
            // Write new version on server (best-effort)
            runCatching {
                client.createRecipeVersion(
                    recipeId = serverId,
                    title = name,
                    promptDefault = prompt,
                    promptSmall = existing.promptSmall,
                )
            }
        }
    }

    suspend fun deleteTemplate(id: String) {
        val entity = templateDao.byId(id) ?: return
        // Built-in templates must NOT be deleted
        if (entity.isBuiltIn) return
        templateDao.delete(id)
    }

    /**
     * Subscribe to a shared recipe as a template.
     * Fetches the latest version via recipeVersions, subscribes on the server (best-effort),
     * and inserts the version locally as a user template with serverRecipeId set.
     *
     * Returns true on success, false if not signed in or no usable version was fetched.
     */
    suspend fun subscribeRecipeAsTemplate(recipeId: String): Boolean {
        if (auth.currentSubject() == null) return false
        // Fetch latest version
        val versions = runCatching { client.recipeVersions(recipeId) }.getOrElse { emptyList() }
        // Picks the highest version number. A failed fetch yields an empty list, so it returns
        // false before any server subscription or local write.
        val latest = versions.maxByOrNull { it.version } ?: return false
        // Without a usable localized default prompt nothing is subscribed or stored.
        val prompt = pickLocalized(latest.promptDefault) ?: return false
        // Best-effort: subscribe on the server (ignore failure)
        runCatching { client.subscribeRecipe(recipeId) }
        val sortOrder = (templateDao.maxSortOrder() ?: -1) + 1
        // The subscription result is not checked, so isServerOwned stays false even when the server
        // call succeeded.
        templateDao.upsert(
            MemoryTemplateEntity(
                id = java.util.UUID.randomUUID().toString(),
                key = "recipe:$recipeId",
                name = pickLocalized(latest.title) ?: "Rezept",
                prompt = prompt,
                isBuiltIn = false,
                sortOrder = sortOrder,
                serverRecipeId = recipeId,
                promptSmall = pickLocalized(latest.promptSmall),
                isServerOwned = false,
            )
        )
        return true
    }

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
                createdAtIso = Clock.System.now().toString(),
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
        dao.withStatus(listOf("local", "error")).count { it.serverId == null }

    suspend fun keepLocal() { dao.markAllLocalOnly() }

    suspend fun syncPending() {
        dao.withStatus(listOf("local", "error")).forEach { tryUpload(it.id) }
    }

    /** Runs the auto-applied templates for memo [id]; failures are ignored. */
    private suspend fun runAutoTemplatesAfterPoll(id: String) {
        // The result is discarded, so a failed template run never reaches the caller.
        runCatching { runAutoTemplates(id) }
    }

    /** Runs the auto-applied templates for a locally transcribed memo [id]; failures are ignored. */
    private suspend fun runAutoTemplatesAfterTranscription(id: String) {
        // The result is discarded, so a failed template run never reaches the caller.
        runCatching { runAutoTemplates(id) }
    }

    /** Polls memo [id] with server id [serverId] after a recording was appended to it. */
    private suspend fun transcribeAppended(id: String, serverId: String) {
        // Unlike the template runs, a failing poll is not caught here and reaches the caller.
        poll(id, serverId)
    }
}
