package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient

class MemoRepository(
    private val client: MemoroClient,
    private val auth: AuthClient,
    private val templateDao: MemoryTemplateDao,
) {
    // ── Prompt templates (local store + optional server recipes) ──────────────

    /**
     * Add a new template.
     * If signed in, also persists as a server-side recipe via createRecipe.
     * Always writes locally (serverRecipeId may be null for guests or on error).
     */
    suspend fun addTemplate(name: String, prompt: String) {
        // New templates sort after all existing ones.
        val sortOrder = templateDao.maxSortOrder() + 1
        // Try to persist server-side when signed in (best-effort; local save still happens)
        val recipeId: String? = if (auth.currentSubject() != null) {
            // A failed createRecipe is swallowed. The template is then saved local-only with a
            // random recipeId and serverSyncOk false.
            runCatching { client.createRecipe(name, prompt, null) }.getOrNull()
        } else null
        templateDao.upsert(
            MemoryTemplateEntity(
                id = java.util.UUID.randomUUID().toString(),
                // "recipe:<id>" if the server created a recipe, else a random UUID
                recipeId = recipeId?.let { "recipe:$it" } ?: java.util.UUID.randomUUID().toString(),
                name = name,
                prompt = prompt,
                isBuiltIn = false,
                isSelected = false,
                sortOrder = sortOrder,
                serverRecipeId = recipeId,
                serverSyncOk = recipeId != null,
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
        val sortOrder = templateDao.maxSortOrder() + 1
        val tid: String = java.util.UUID.randomUUID().toString()
        // The subscription result is not checked, so serverSyncOk stays false even when the server
        // call succeeded.
        templateDao.upsert(
            MemoryTemplateEntity(
                id = tid,
                recipeId = "recipe:$recipeId",
                name = pickLocalized(latest.title) ?: "Rezept",
                prompt = prompt,
                isBuiltIn = false,
                isSelected = false,
                sortOrder = sortOrder,
                serverRecipeId = recipeId,
                promptSmall = pickLocalized(latest.promptSmall),
                serverSyncOk = false,
            )
        )
        return true
    }
}
