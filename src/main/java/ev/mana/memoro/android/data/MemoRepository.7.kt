package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient

class MemoRepository(
    private val dao: MemoDao,
    private val client: MemoroClient,
    private val auth: AuthClient,
) {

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

}
