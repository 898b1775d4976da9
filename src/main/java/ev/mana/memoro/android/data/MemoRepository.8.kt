package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class MemoRepository(
    private val dao: MemoDao,
    private val chipDao: CompanionChipDao,
    private val templateDao: MemoryTemplateDao,
    private val projectDao: ProjectDao,
    private val projectMemberDao: ProjectMemberDao,
    private val auth: AuthClient,
    private val serverUrl: String,
    private val client: MemoroClient = MemoroClient(auth, serverUrl),
) {
    /** Memoro-Vorlagen als Flow. */
    val templates: Flow<List<MemoryTemplateEntity>> = templateDao.observeActive()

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
        var sortOrder = templateDao.maxSortOrder() + 1
        MEMORY_TEMPLATE_BUILT_INS.forEachIndexed { i, b ->
            if (b.key in existingKeys) return@forEachIndexed
            templateDao.upsert(MemoryTemplateEntity(
                id = UUID.randomUUID().toString(), key = b.key, name = b.name, prompt = b.prompt,
                enabled = false, isBuiltIn = true, sortOrder = if (existingKeys.isNotEmpty()) sortOrder++ else i,
            ))
        }
    }

    /** Template im Auto-Modus aktivieren/deaktivieren. */
    suspend fun setTemplateAuto(id: String, enabled: Boolean) {
        // An unknown id is silently ignored.
        templateDao.byId(id)?.let { templateDao.update(it.copy(enabled = enabled)) }
    }

}
