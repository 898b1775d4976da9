/*
 * Wraps the Memoro HTTP API for memos, tags, memories, statistics, blueprints and recipes on one
 * shared Ktor client. Every method follows the same path: get a token from
 * auth.freshAccessToken(), build the URL from base, send the token as a Bearer header, execute,
 * then interpret the status. Two error styles coexist. Most methods pass the response through
 * ensureOk and throw on non-2xx. askQuestion, appendRecording, applyBlueprint and runRecipe map
 * the status to an AskResult instead, audioUrl returns null, and the subscribe calls return a
 * Boolean. Beyond its constructor-derived fields, the class keeps no state between calls.
 */
package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import ev.mana.core.net.ManaMultipart
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePatch
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File

/** Client für die Memoro-API. */
class MemoroClient(
    private val http: HttpClient,
    apiBaseUrl: String,
    private val auth: AuthClient,
) {
    /**
     * trimEnd drops every trailing slash, so paths appended as "$base/api/..." get exactly one
     * separator. A base ending in "//" is reduced the same way as one ending in "/".
     */
    private val base = apiBaseUrl.trimEnd('/')

    suspend fun uploadMemo(
        file: File,
        durationSec: Int,
        recordingStartedAtIso: String,
        transcriptionPreference: String,
        expectedSpeakers: Int? = null,
    ): UploadResponse {
        // A token is requested at the start of each call, so every request carries whatever
        // freshAccessToken returns at that moment.
        val token = auth.freshAccessToken()
        // The same boundary is used to build the body and in the Content-Type header below; if the
        // two differed, the server could not split the parts.
        val boundary = ManaMultipart.randomBoundary("----memoro")
        // The whole recording is read into memory with readBytes, and it is always labelled
        // audio/m4a whatever the file's extension.
        val multipart = ManaMultipart.build(
            boundary = boundary,
            fileName = file.name,
            fileContentType = "audio/m4a",
            fileBytes = file.readBytes(),
            fields = buildMap {
                // All form fields are sent as strings; duration is in whole seconds.
                put("duration", durationSec.toString())
                put("recordingStartedAt", recordingStartedAtIso)
                put("transcriptionPreference", transcriptionPreference)
                // expectedSpeakers is sent only when positive: null, 0 or -1 leave the field out,
                // while 3 is sent as "3".
                if (expectedSpeakers != null && expectedSpeakers > 0) put("expectedSpeakers", expectedSpeakers.toString())
            },
        )

        val resp = http.preparePost("$base/api/v1/memos/upload") {
            header(HttpHeaders.Authorization, "Bearer $token")
            // Content-Type is set by hand rather than through contentType() because it must carry
            // the boundary parameter that matches the prebuilt body.
            header(HttpHeaders.ContentType, "multipart/form-data; boundary=$boundary")
            setBody(multipart)
        }.execute()
        // ensureOk must run before body(): on a non-2xx status it throws with the status and a
        // body excerpt, instead of trying to decode an error body as UploadResponse.
        ensureOk(resp)
        return resp.body()
    }

    suspend fun listMemos(limit: Int = 200): List<ServerMemoListItem> {
        val token = auth.freshAccessToken()
        // limit goes straight into the query string, so the default asks for up to 200 memos; the
        // list is unwrapped from MemoListResponse.
        val resp = http.prepareGet("$base/api/v1/memos?limit=$limit") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
        return resp.body<MemoListResponse>().memos
    }

    /**
     * Audio-URL eines Server-Memos holen. Null bei einer Nicht-2xx-Antwort
     * oder wenn die Antwort nicht gelesen werden kann.
     */
    suspend fun audioUrl(serverId: String): String? {
        val token = auth.freshAccessToken()
        val resp = http.prepareGet("$base/api/v1/memos/$serverId/audio") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        // Unlike most methods here, a non-2xx status is not thrown but turned into null.
        if (resp.status.value !in 200..299) return null
        // runCatching also turns a body that fails to decode into null rather than an exception.
        return runCatching { resp.body<AudioUrlResponse>().url }.getOrNull()
    }

    /**
     * fetchAllMemories calls this for each memo and wraps it in runCatching, so an exception
     * thrown by ensureOk here makes that memo contribute no memories.
     */
    suspend fun fetchMemo(serverId: String): ServerMemoDetail {
        val token = auth.freshAccessToken()
        val resp = http.prepareGet("$base/api/v1/memos/$serverId") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
        return resp.body()
    }

    suspend fun patchMemo(
        serverId: String,
        title: String? = null,
        isPinned: Boolean? = null,
    ) {
        val token = auth.freshAccessToken()
        // Only non-null arguments become JSON fields. Passing just isPinned = true sends
        // {"isPinned":true} with no title key, and passing both as null sends an empty object.
        val payload = buildJsonObject {
            title?.let { put("title", it) }
            isPinned?.let { put("isPinned", it) }
        }
        val resp = http.preparePatch("$base/api/v1/memos/$serverId") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(payload)
        }.execute()
        ensureOk(resp)
    }

    /**
     * Tags are requested without any limit parameter, unlike listMemos.
     */
    suspend fun listTags(): List<ServerTag> {
        val token = auth.freshAccessToken()
        val resp = http.prepareGet("$base/api/v1/tags") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
        return resp.body<TagListResponse>().tags
    }

    suspend fun createTag(name: String): ServerTag {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/tags") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", name) })
        }.execute()
        ensureOk(resp)
        return resp.body<TagCreateResponse>().tag
    }

    suspend fun linkTag(memoServerId: String, tagId: String) {
        val token = auth.freshAccessToken()
        // Linking sends no body; both ids are path segments, and unlinkTag uses the same path with
        // DELETE.
        val resp = http.preparePost("$base/api/v1/memos/$memoServerId/tags/$tagId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
    }

    suspend fun unlinkTag(memoServerId: String, tagId: String) {
        val token = auth.freshAccessToken()
        val resp = http.prepareDelete("$base/api/v1/memos/$memoServerId/tags/$tagId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
    }

    suspend fun askQuestion(memoServerId: String, question: String): AskResult {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/memos/$memoServerId/question") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("question", question) })
        }.execute()
        // The status decides the result without ensureOk, and no error body is read. A 2xx decodes
        // the answer, 402 means missing credits, and any other code becomes Failed, e.g. a 500
        // yields Failed("HTTP 500").
        return when (resp.status.value) {
            in 200..299 -> AskResult.Ok(resp.body<QuestionResponse>().answer ?: "")
            402 -> AskResult.InsufficientCredits
            else -> AskResult.Failed("HTTP ${resp.status.value}")
        }
    }

    suspend fun editMemory(memoServerId: String, memoryId: String, title: String, content: String) {
        val token = auth.freshAccessToken()
        // Title and content are both always sent, unlike patchMemo, which omits null fields.
        val resp = http.preparePatch("$base/api/v1/memos/$memoServerId/memories/$memoryId") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("title", title)
                    put("content", content)
                },
            )
        }.execute()
        ensureOk(resp)
    }

    /** Suchen/Ersetzen im Transkript eines Memos. Gibt die Anzahl der Ersetzungen zurück. */
    suspend fun findReplace(memoServerId: String, find: String, replace: String, caseSensitive: Boolean): Int {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/memos/$memoServerId/find-replace") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("find", find)
                    put("replace", replace)
                    put("caseSensitive", caseSensitive)
                },
            )
        }.execute()
        ensureOk(resp)
        // A reply without replacedCount decodes as 0 through the FindReplaceResponse default.
        return resp.body<FindReplaceResponse>().replacedCount
    }

    suspend fun mergeSpeakers(memoServerId: String, from: List<String>, to: String) {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/memos/$memoServerId/merge-speakers") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    // The from list becomes a JSON array in the same order, e.g. from = [A, B] and
                    // to = C yields {"from":["A","B"],"to":"C"}.
                    putJsonArray("from") {
                        for (speaker in from) add(speaker)
                    }
                    put("to", to)
                },
            )
        }.execute()
        ensureOk(resp)
    }

    suspend fun setSpeakerLabels(memoServerId: String, labels: Map<String, String>) {
        val token = auth.freshAccessToken()
        val resp = http.preparePatch("$base/api/v1/memos/$memoServerId/speaker-labels") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    putJsonObject("labels") {
                        // Each map entry becomes a key of the nested labels object, and an empty
                        // map sends {"labels":{}}.
                        for ((key, value) in labels) put(key, value)
                    }
                },
            )
        }.execute()
        ensureOk(resp)
    }

    suspend fun retryHeadline(memoServerId: String) {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/memos/$memoServerId/retry-headline") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
    }

    suspend fun deleteMemory(memoServerId: String, memoryId: String) {
        val token = auth.freshAccessToken()
        val resp = http.prepareDelete("$base/api/v1/memos/$memoServerId/memories/$memoryId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
    }

    /** Hängt eine neue Aufnahme an ein bestehendes Server-Memo an. */
    suspend fun appendRecording(
        memoServerId: String,
        file: File,
        durationSec: Int,
    ): AskResult {
        val token = auth.freshAccessToken()
        val boundary = ManaMultipart.randomBoundary("----memoro")
        // The multipart body is built as in uploadMemo, but carries only the duration field.
        val multipart = ManaMultipart.build(
            boundary = boundary,
            fileName = file.name,
            fileContentType = "audio/m4a",
            fileBytes = file.readBytes(),
            fields = mapOf("duration" to durationSec.toString()),
        )
        val resp = http.preparePost("$base/api/v1/memos/$memoServerId/append-upload") {
            header(HttpHeaders.Authorization, "Bearer $token")
            header(HttpHeaders.ContentType, "multipart/form-data; boundary=$boundary")
            setBody(multipart)
        }.execute()
        // Success carries an empty string because this endpoint yields no answer text; the
        // response body is not read.
        return when (resp.status.value) {
            in 200..299 -> AskResult.Ok("")
            402 -> AskResult.InsufficientCredits
            else -> AskResult.Failed("HTTP ${resp.status.value}")
        }
    }

    /** Erneuter Transkriptions-Lauf für ein bereits hochgeladenes Memo. */
    suspend fun retryTranscription(memoServerId: String) {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/memos/$memoServerId/retry-transcription") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
    }

    /** Statistik-Übersicht des Nutzers. Bei Fehler wirft der Aufruf. */
    suspend fun fetchStatistics(): Statistics {
        val token = auth.freshAccessToken()
        val resp = http.prepareGet("$base/api/v1/statistics/overview") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
        return resp.body()
    }

    /** Template-Katalog (`GET /api/v1/blueprints`). */
    suspend fun listBlueprints(): List<ServerBlueprint> {
        val token = auth.freshAccessToken()
        val resp = http.prepareGet("$base/api/v1/blueprints") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
        return resp.body<BlueprintListResponse>().blueprints
    }

    /**
     * Wendet ein Template auf ein bestehendes Memo an.
     *
     * 402 → [AskResult.InsufficientCredits]; jede andere Nicht-2xx →
     * [AskResult.Failed].
     */
    suspend fun applyBlueprint(memoServerId: String, blueprintId: String): AskResult {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/memos/$memoServerId/apply-blueprint") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("blueprintId", blueprintId) })
        }.execute()
        // Uses the same status mapping as askQuestion, with an empty Ok payload.
        return when (resp.status.value) {
            in 200..299 -> AskResult.Ok("")
            402 -> AskResult.InsufficientCredits
            else -> AskResult.Failed("HTTP ${resp.status.value}")
        }
    }

    /** Rezepte des Nutzers. Bei Fehler wirft der Aufruf. */
    suspend fun myRecipes(): List<ServerRecipe> {
        val token = auth.freshAccessToken()
        val resp = http.prepareGet("$base/api/v1/recipes") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
        return resp.body<RecipeListResponse>().recipes
    }

    /** Rezept-Katalog. */
    suspend fun recipeCatalog(): List<ServerRecipe> {
        val token = auth.freshAccessToken()
        val resp = http.prepareGet("$base/api/v1/recipes/catalog") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
        return resp.body<RecipeListResponse>().recipes
    }

    /** Rezept abonnieren. Gibt `true` bei Erfolg. */
    suspend fun subscribeRecipe(recipeId: String): Boolean {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/recipes/$recipeId/subscribe") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            // An empty JSON object is sent as the body.
            setBody(kotlinx.serialization.json.buildJsonObject {})
        }.execute()
        // The outcome is only whether the status was 2xx. A failing status never throws here, and
        // the body is never read.
        return resp.status.value in 200..299
    }

    /**
     * Rezept auf ein Memo anwenden.
     *
     *   • `2xx` → [AskResult.Ok]
     *   • `402` → [AskResult.InsufficientCredits]
     *   • jede andere Nicht-2xx → [AskResult.Failed].
     */
    suspend fun runRecipe(recipeId: String, memoServerId: String): AskResult {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/recipes/$recipeId/run") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            // The recipe id travels in the path, while the memo is named in the JSON body as
            // memoId.
            setBody(buildJsonObject { put("memoId", memoServerId) })
        }.execute()
        return when (resp.status.value) {
            in 200..299 -> AskResult.Ok("")
            402 -> AskResult.InsufficientCredits
            else -> AskResult.Failed("HTTP ${resp.status.value}")
        }
    }

    /** Versions-Historie eines Rezepts. */
    suspend fun recipeVersions(recipeId: String): List<RecipeVersionRow> {
        val token = auth.freshAccessToken()
        val resp = http.prepareGet("$base/api/v1/recipes/$recipeId/versions") {
            header(HttpHeaders.Accept, ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        ensureOk(resp)
        return resp.body<RecipeVersionsResponse>().versions
    }

    /**
     * Rezept anlegen.
     *
     * Der [title] ist gleichzeitig Slug-Quelle (die ersten 64 Zeichen).
     *
     * @return id des angelegten Rezepts.
     */
    suspend fun createRecipe(title: String, promptDefault: String, promptSmall: String?): String {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/recipes") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // The slug is the first 64 characters of the title, with no further normalisation:
                // a 100-character title gives its first 64 characters, and a 10-character title is
                // used whole.
                put("slug", title.take(64))
                put("title", title)
                put("promptDefault", promptDefault)
                // promptSmall is left out of the JSON when null rather than sent as null.
                promptSmall?.let { put("promptSmall", it) }
            })
        }.execute()
        ensureOk(resp)
        // Only the new recipe's id is returned, taken from the recipe wrapper of the response.
        return resp.body<RecipeCreatedResponse>().recipe.id
    }

    /** Rezept-Abo beenden. Gibt `true` bei Erfolg. */
    suspend fun unsubscribeRecipe(recipeId: String): Boolean {
        val token = auth.freshAccessToken()
        val resp = http.prepareDelete("$base/api/v1/recipes/$recipeId/subscribe") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        // As in subscribeRecipe, the status is reduced to a Boolean, and a non-2xx reply throws
        // nothing.
        return resp.status.value in 200..299
    }

    /**
     * Neue Version für ein Rezept erzeugen.
     *
     * Bei einer Nicht-2xx-Antwort wirft der Aufruf.
     */
    suspend fun createRecipeVersion(recipeId: String, title: String, promptDefault: String, promptSmall: String?) {
        val token = auth.freshAccessToken()
        val resp = http.preparePost("$base/api/v1/recipes/$recipeId/versions") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("title", title)
                put("promptDefault", promptDefault)
                promptSmall?.let { put("promptSmall", it) }
            })
        }.execute()
        // Unlike createRecipe, this returns nothing; only success or the thrown error matters.
        ensureOk(resp)
    }

    private suspend fun ensureOk(resp: HttpResponse) {
        if (resp.status.value !in 200..299) {
            // The body is read only on failure, so on success it is still there for the caller's
            // body() call.
            val body = resp.bodyAsText()
            // The message keeps at most 160 characters of the body. For example, a 404 with a
            // 1,000-character page yields "Memoro-API HTTP 404: " followed by the first 160
            // characters.
            throw RuntimeException("Memoro-API HTTP ${resp.status.value}: ${body.take(160)}")
        }
    }

    /**
     * Decodes the find-replace reply, and the default of 0 lets a reply without replacedCount
     * still decode.
     */
    @Serializable
    data class FindReplaceResponse(val replacedCount: Int = 0)
}
