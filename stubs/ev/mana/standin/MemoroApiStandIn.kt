// Stand-in for the Memoro API server (every path MemoroClient and GroupSessionClient call): memos,
// audio, tags, memories, speakers, statistics, blueprints, recipes and group sessions, in memory and
// per user (tokens checked by StandInBackend.userFor, paid calls billed by spendCredits). Transcript
// and headline come from the uploaded audio (voiced spans of its frame energy); the answers of the
// server's LLM (question, blueprint, recipe run) are computed from the memo's transcript.
package ev.mana.standin

import ev.mana.memoro.android.data.BlueprintListResponse
import ev.mana.memoro.android.data.GroupSession
import ev.mana.memoro.android.data.JoinInfoResponse
import ev.mana.memoro.android.data.JoinResponse
import ev.mana.memoro.android.data.MemoListResponse
import ev.mana.memoro.android.data.MemoryMeta
import ev.mana.memoro.android.data.QuestionResponse
import ev.mana.memoro.android.data.RecipeCreatedRecipe
import ev.mana.memoro.android.data.RecipeCreatedResponse
import ev.mana.memoro.android.data.ServerBlueprint
import ev.mana.memoro.android.data.ServerMemo
import ev.mana.memoro.android.data.ServerMemoDetail
import ev.mana.memoro.android.data.ServerMemoListItem
import ev.mana.memoro.android.data.ServerMemory
import ev.mana.memoro.android.data.ServerRecipe
import ev.mana.memoro.android.data.ServerTag
import ev.mana.memoro.android.data.SessionPollResponse
import ev.mana.memoro.android.data.SessionTrackInfo
import ev.mana.memoro.android.data.StatPeriod
import ev.mana.memoro.android.data.StatTag
import ev.mana.memoro.android.data.Statistics
import ev.mana.memoro.android.data.TagCreateResponse
import ev.mana.memoro.android.data.TagListResponse
import ev.mana.memoro.android.data.TagStyle
import ev.mana.memoro.android.data.UploadResponse
import ev.mana.memoro.android.data.pickLocalized
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

class MemoroApiStandIn(private val backend: StandInBackend) {

    private class Reply(val status: HttpStatusCode, val body: String)

    private class Req(val user: String, val params: Parameters, val body: ByteArray, val contentType: String?, val origin: String) {
        val obj: JsonObject by lazy {
            if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()).jsonObject
        }
        val parts: Map<String, ByteArray> by lazy { StandInAudio.multipart(contentType, body) }
        fun p(name: String): String = params[name].orEmpty()
        fun s(key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull
        fun field(name: String): String? = parts[name]?.toString(Charsets.ISO_8859_1)
    }

    private class Utterance(var speaker: String, val start: Double, val end: Double, var text: String)

    private class Memory(val id: String, var title: String, var content: String, var source: String)

    private class Memo(val id: String, val userId: String, val createdAt: String) {
        var title: String? = null
        var isPinned = false
        var durationSec = 0
        var preference: String? = null
        var expectedSpeakers: Int? = null
        /** "transcribing" until a detail fetch has seen it once, then "done". */
        var status = TRANSCRIBING
        var seen = false
        var headline: String? = null
        val audioKey = UUID.randomUUID().toString()
        val chunks = mutableListOf<Pair<ByteArray, FloatArray>>() // uploaded bytes, decoded 16 kHz mono
        val utterances = mutableListOf<Utterance>()
        val labels = linkedMapOf<String, String>()
        val tagIds = linkedSetOf<String>()
        val memories = mutableListOf<Memory>()

        val audioSeconds: Double get() = chunks.sumOf { it.second.size } / StandInAudio.RATE.toDouble()
        val speakers: List<String> get() = utterances.map { it.speaker }.distinct().sorted()
        fun line(u: Utterance) = "${labels[u.speaker] ?: u.speaker}: ${u.text}"
        val transcript: String
            get() = if (utterances.isEmpty()) "Keine Sprache erkannt (${sec(audioSeconds)} s Aufnahme)."
            else utterances.joinToString("\n", transform = ::line)
        val intro: String
            get() = "${speakers.size} Sprecher, ${sec(utterances.sumOf { it.end - it.start })} s Sprache " +
                "in ${sec(audioSeconds)} s Aufnahme."
    }

    private class Blueprint(val id: String, val name: String, val description: String, val prompt: String)

    private class Recipe(val id: String, val slug: String, val owner: String?) {
        val versions = mutableListOf<JsonObject>()
    }

    private class Session(val id: String, val token: String, val spaceName: String, val hostName: String, val roomLabel: String) {
        var state = "lobby"
        val tracks = mutableListOf<Track>()
    }

    private class Track(val id: String, val userId: String, val displayName: String) {
        var state = "joined"
        var audio: ByteArray? = null
    }

    private val lock = Any()
    private val json = Json { encodeDefaults = true; explicitNulls = false }
    private val memos = LinkedHashMap<String, Memo>()
    private val tags = HashMap<String, MutableList<ServerTag>>() // by user
    private val recipes = LinkedHashMap<String, Recipe>()
    private val subscriptions = HashMap<String, MutableSet<String>>() // by user
    private val sessions = LinkedHashMap<String, Session>()

    private val blueprints = listOf(
        Blueprint("summary", "Zusammenfassung", "Das Wichtigste in wenigen Sätzen", "Zusammenfassung des Transkripts."),
        Blueprint("bullets", "Stichpunkte", "Jeder Redebeitrag als Stichpunkt", "Stichpunkte: jeden Redebeitrag als Liste."),
        Blueprint("speakers", "Sprecheranteile", "Wer wie lange spricht", "Sprecher und ihre Redezeit."),
    )

    init {
        listOf(
            Triple("protokoll", "Protokoll" to "Minutes",
                "Protokoll als Stichpunkte, ein Punkt pro Redebeitrag." to "Minutes as bullet points."),
            Triple("kurzfassung", "Kurzfassung" to "Short summary",
                "Zusammenfassung in zwei Sätzen." to "Summary in two sentences."),
            Triple("redezeit", "Redezeit" to "Speaking time",
                "Wie lange spricht jeder Sprecher?" to "How long does each speaker talk?"),
        ).forEach { (slug, title, prompt) ->
            val r = Recipe(UUID.randomUUID().toString(), slug, owner = null)
            r.versions += buildJsonObject {
                put("version", 1)
                putJsonObject("title") { put("de", title.first); put("en", title.second) }
                putJsonObject("promptDefault") { put("de", prompt.first); put("en", prompt.second) }
            }
            recipes[r.id] = r
        }
    }

    fun install(route: Route) {
        route.apply {
            post("$API/memos/upload") { serve { upload() } }
            get("$API/memos") { serve { list() } }
            get("$API/memos/{id}") { serve { detail() } }
            patch("$API/memos/{id}") { serve { patchMemo() } }
            get("$API/memos/{id}/audio") {
                serve { onMemo { reply(buildJsonObject { put("url", "$origin/media/audio/${it.audioKey}.wav") }) } }
            }
            post("$API/memos/{id}/tags/{tagId}") { serve { linkTag(true) } }
            delete("$API/memos/{id}/tags/{tagId}") { serve { linkTag(false) } }
            post("$API/memos/{id}/question") { serve { ask() } }
            patch("$API/memos/{id}/memories/{memoryId}") { serve { editMemory() } }
            delete("$API/memos/{id}/memories/{memoryId}") { serve { deleteMemory() } }
            post("$API/memos/{id}/find-replace") { serve { findReplace() } }
            post("$API/memos/{id}/merge-speakers") { serve { mergeSpeakers() } }
            patch("$API/memos/{id}/speaker-labels") { serve { speakerLabels() } }
            post("$API/memos/{id}/retry-headline") {
                serve { onMemo { it.headline = headlineOf(it); success("headline" to it.headline) } }
            }
            post("$API/memos/{id}/retry-transcription") { serve { onMemo { retranscribe(it); success() } } }
            post("$API/memos/{id}/append-upload") { serve { append() } }
            post("$API/memos/{id}/apply-blueprint") { serve { applyBlueprint() } }
            get("$API/tags") { serve { reply(TagListResponse(tags[user].orEmpty()), TagListResponse.serializer()) } }
            post("$API/tags") { serve { createTag() } }
            get("$API/statistics/overview") { serve { statistics() } }
            get("$API/blueprints") {
                val list = BlueprintListResponse(blueprints.map { ServerBlueprint(it.id, it.name, it.description) })
                serve { reply(list, BlueprintListResponse.serializer()) }
            }
            get("$API/recipes") { serve { recipeList { it.owner == user || it.id in subs(user) } } }
            get("$API/recipes/catalog") { serve { recipeList { it.owner == null } } }
            post("$API/recipes") { serve { createRecipe() } }
            post("$API/recipes/{rid}/subscribe") { serve { onRecipe { subs(user) += it.id; success() } } }
            delete("$API/recipes/{rid}/subscribe") { serve { onRecipe { subs(user) -= it.id; success() } } }
            get("$API/recipes/{rid}/versions") {
                serve { onRecipe { r -> reply(buildJsonObject { put("versions", JsonArray(r.versions)) }) } }
            }
            post("$API/recipes/{rid}/versions") { serve { newRecipeVersion() } }
            post("$API/recipes/{rid}/run") { serve { runRecipe() } }
            get("$API/sessions/join-info/{token}") { serve { joinInfo() } }
            post("$API/sessions/join") { serve { join() } }
            get("$API/sessions/{sid}") {
                serve { onSession { s -> reply(SessionPollResponse(true, s.group(), s.tracks.map { it.info() }), POLL) } }
            }
            post("$API/sessions/{sid}/track") { serve { uploadTrack() } }
            // The audio URL handed out by /memos/{id}/audio: unguessable, needs no token (players fetch it bare).
            get("/media/audio/{file}") {
                val bytes = synchronized(lock) {
                    memos.values.firstOrNull { "${it.audioKey}.wav" == call.parameters["file"] }?.let { m ->
                        m.chunks.singleOrNull()?.first ?: StandInAudio.wav(m.chunks.flatMap { it.second.asList() }.toFloatArray())
                    }
                }
                if (bytes == null) call.respondText("", status = HttpStatusCode.NotFound)
                else call.respondBytes(bytes, ContentType.parse("audio/wav"))
            }
        }
    }

    // --- for tests and the start ----------------------------------------------------------------

    /** "transcribing" or "done"; null for an unknown memo. */
    fun memoStatus(memoId: String): String? = synchronized(lock) { memos[memoId]?.status }

    /** The last transcriptionPreference the upload of [memoId] sent (also in the detail's metadata). */
    fun transcriptionPreference(memoId: String): String? = synchronized(lock) { memos[memoId]?.preference }

    /** Opens a group session in state "lobby" for the invitation [token]; returns its id. */
    fun openSession(token: String, spaceName: String, hostName: String, roomLabel: String): String = synchronized(lock) {
        Session(UUID.randomUUID().toString(), token, spaceName, hostName, roomLabel).also { sessions[it.id] = it }.id
    }

    /** The host's side: "lobby" → "recording" → "stopped"; a stopped session whose tracks are all uploaded is "done". */
    fun setSessionState(sessionId: String, state: String) = synchronized(lock) {
        val s = requireNotNull(sessions[sessionId]) { "unknown session $sessionId" }
        s.state = state
        settle(s)
    }

    fun sessionState(sessionId: String): String? = synchronized(lock) { sessions[sessionId]?.state }

    /** Tracks of a session; a track's state is "joined", then "uploaded". */
    fun sessionTracks(sessionId: String): List<SessionTrackInfo> = synchronized(lock) {
        sessions[sessionId]?.tracks?.map { it.info() }.orEmpty()
    }

    /** The uploaded audio of track [trackId], null before its upload. */
    fun trackAudio(trackId: String): ByteArray? = synchronized(lock) {
        sessions.values.flatMap { it.tracks }.firstOrNull { it.id == trackId }?.audio
    }

    // --- plumbing -------------------------------------------------------------------------------

    private suspend fun RoutingContext.serve(handler: Req.() -> Reply) {
        val user = backend.userFor(call.request.headers[HttpHeaders.Authorization])
        val reply = if (user == null) fail(HttpStatusCode.Unauthorized, "unauthorized") else {
            val req = Req(user, call.parameters, call.receive<ByteArray>(), call.request.headers[HttpHeaders.ContentType],
                "http://" + call.request.headers[HttpHeaders.Host])
            try {
                synchronized(lock) { req.handler() }
            } catch (e: IllegalArgumentException) { // also kotlinx.serialization's errors on a malformed body
                fail(HttpStatusCode.BadRequest, "bad_request")
            }
        }
        call.respondText(reply.body, ContentType.Application.Json, reply.status)
    }

    private fun reply(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) = Reply(status, body.toString())
    private fun <T> reply(value: T, serializer: KSerializer<T>) = Reply(HttpStatusCode.OK, json.encodeToString(serializer, value))
    private fun fail(status: HttpStatusCode, error: String) =
        reply(buildJsonObject { put("success", false); put("error", error) }, status)
    private fun success(vararg extra: Pair<String, Any?>) = reply(buildJsonObject {
        put("success", true)
        extra.forEach { (k, v) -> if (v is Number) put(k, v) else put(k, v?.toString()) }
    })

    private fun Req.onMemo(id: String = p("id"), block: (Memo) -> Reply): Reply =
        memos[id]?.takeIf { it.userId == user }?.let(block) ?: fail(HttpStatusCode.NotFound, "memo_not_found")

    /** Like [onMemo], for the calls that need the transcript: 409 while transcribing, 402 when unpaid. */
    private fun Req.onPaidMemo(id: String, block: (Memo) -> Reply): Reply = onMemo(id) { m ->
        when {
            m.status != DONE -> fail(HttpStatusCode.Conflict, "transcribing")
            !backend.spendCredits(user, 1) -> fail(HttpStatusCode.PaymentRequired, "insufficient_credits")
            else -> block(m)
        }
    }

    private fun Req.onRecipe(block: (Recipe) -> Reply): Reply =
        recipes[p("rid")]?.takeIf { it.owner == null || it.owner == user }?.let(block)
            ?: fail(HttpStatusCode.NotFound, "recipe_not_found")

    private fun Req.onSession(block: (Session) -> Reply): Reply {
        val s = sessions[p("sid")] ?: return fail(HttpStatusCode.NotFound, "not_found")
        if (s.tracks.none { it.userId == user }) return fail(HttpStatusCode.Forbidden, "not_a_participant")
        return block(s)
    }

    private fun subs(user: String) = subscriptions.getOrPut(user) { mutableSetOf() }

    // --- memos ----------------------------------------------------------------------------------

    private fun Req.upload(): Reply {
        val bytes = parts["file"] ?: return fail(HttpStatusCode.BadRequest, "file_missing")
        val samples = StandInAudio.decode(bytes) ?: return fail(HttpStatusCode.BadRequest, "unreadable_audio")
        val m = Memo(UUID.randomUUID().toString(), user, field("recordingStartedAt") ?: Instant.now().toString())
        m.preference = field("transcriptionPreference")
        m.expectedSpeakers = field("expectedSpeakers")?.toIntOrNull()?.takeIf { it > 0 }
        m.durationSec = field("duration")?.toIntOrNull() ?: (samples.size / StandInAudio.RATE)
        memos[m.id] = m
        addAudio(m, bytes, samples)
        return reply(UploadResponse(success = true, memoId = m.id), UploadResponse.serializer())
    }

    private fun Req.append(): Reply = onMemo { m ->
        val bytes = parts["file"] ?: return@onMemo fail(HttpStatusCode.BadRequest, "file_missing")
        val samples = StandInAudio.decode(bytes) ?: return@onMemo fail(HttpStatusCode.BadRequest, "unreadable_audio")
        m.durationSec += field("duration")?.toIntOrNull() ?: (samples.size / StandInAudio.RATE)
        addAudio(m, bytes, samples)
        success()
    }

    private fun Req.list(): Reply {
        val limit = p("limit").toIntOrNull()?.coerceIn(1, 500) ?: 200
        val items = memos.values.filter { it.userId == user }.sortedByDescending { it.createdAt }.take(limit).map {
            val headline = it.headline.takeIf { _ -> it.status == DONE }
            ServerMemoListItem(it.id, it.title, headline, it.durationSec, it.isPinned, it.createdAt)
        }
        return reply(MemoListResponse(items), MemoListResponse.serializer())
    }

    private fun Req.detail(): Reply = onMemo { m ->
        if (m.status == TRANSCRIBING) {
            // Transcription here ends through polling alone, with no background work. The first
            // detail fetch after an upload only sets seen and still answers without transcript,
            // headline, source or memories. The second fetch sets status to done and returns them.
            // A client therefore always sees exactly one "transcribing" answer per upload, append
            // or retry, however much time passes in between.
            if (m.seen) m.status = DONE else m.seen = true
        }
        val done = m.status == DONE
        val memo = ServerMemo(
            id = m.id,
            headline = m.headline.takeIf { done },
            intro = m.intro.takeIf { done },
            transcript = m.transcript.takeIf { done },
            title = m.title,
            durationSeconds = m.durationSec,
            isPinned = m.isPinned,
            source = if (!done) null else buildJsonObject {
                putJsonArray("speakers") { m.speakers.forEach { add(JsonPrimitive(it)) } }
                putJsonArray("utterances") {
                    m.utterances.forEach { u ->
                        addJsonObject { put("speaker", u.speaker); put("start", u.start); put("end", u.end); put("text", u.text) }
                    }
                }
            },
            metadata = buildJsonObject {
                put("status", m.status)
                put("transcriptionPreference", m.preference)
                put("expectedSpeakers", m.expectedSpeakers)
                put("recordingStartedAt", m.createdAt)
                putJsonObject("speakerLabels") { m.labels.forEach { (k, v) -> put(k, v) } }
            },
        )
        val memories = if (!done) emptyList() else m.memories.mapIndexed { i, x ->
            ServerMemory(x.id, x.title, x.content, MemoryMeta(x.source), sortOrder = i)
        }
        val memoTags = tags[user].orEmpty().filter { it.id in m.tagIds }
        reply(ServerMemoDetail(memo, memoTags, memories), ServerMemoDetail.serializer())
    }

    private fun Req.patchMemo(): Reply = onMemo { m ->
        if ("title" in obj) m.title = s("title")?.trim()?.ifEmpty { null }
        (obj["isPinned"] as? JsonPrimitive)?.booleanOrNull?.let { m.isPinned = it }
        success()
    }

    private fun Req.findReplace(): Reply = onMemo { m ->
        val find = s("find").orEmpty()
        if (find.isEmpty()) return@onMemo fail(HttpStatusCode.BadRequest, "find_empty")
        val caseSensitive = (obj["caseSensitive"] as? JsonPrimitive)?.booleanOrNull ?: false
        val regex = if (caseSensitive) Regex(Regex.escape(find)) else Regex(Regex.escape(find), RegexOption.IGNORE_CASE)
        var count = 0
        m.utterances.forEach { u ->
            count += regex.findAll(u.text).count()
            u.text = u.text.replace(regex, Regex.escapeReplacement(s("replace").orEmpty()))
        }
        success("replacedCount" to count)
    }

    private fun Req.mergeSpeakers(): Reply = onMemo { m ->
        val to = s("to")?.takeIf { it.isNotBlank() } ?: return@onMemo fail(HttpStatusCode.BadRequest, "to_missing")
        val from = (obj["from"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty().toSet() - to
        m.utterances.filter { it.speaker in from }.forEach { it.speaker = to }
        from.forEach { m.labels.remove(it) }
        deriveMemories(m)
        success()
    }

    private fun Req.speakerLabels(): Reply = onMemo { m ->
        val labels = obj["labels"] as? JsonObject ?: return@onMemo fail(HttpStatusCode.BadRequest, "labels_missing")
        labels.forEach { (sid, v) ->
            val label = (v as? JsonPrimitive)?.contentOrNull?.trim()
            if (label.isNullOrEmpty()) m.labels.remove(sid) else m.labels[sid] = label
        }
        deriveMemories(m)
        success()
    }

    private fun Req.editMemory(): Reply = onMemo { m ->
        val x = m.memories.firstOrNull { it.id == p("memoryId") } ?: return@onMemo fail(HttpStatusCode.NotFound, "memory_not_found")
        s("title")?.let { x.title = it }
        s("content")?.let { x.content = it }
        x.source = "user" // kept when the transcript's memories are derived again
        success()
    }

    private fun Req.deleteMemory(): Reply = onMemo { m ->
        if (m.memories.removeAll { it.id == p("memoryId") }) success() else fail(HttpStatusCode.NotFound, "memory_not_found")
    }

    private fun Req.ask(): Reply {
        val question = s("question")?.trim().orEmpty()
        if (question.isEmpty()) return fail(HttpStatusCode.BadRequest, "question_empty")
        return onPaidMemo(p("id")) { m -> reply(QuestionResponse(true, answer(m, question)), QuestionResponse.serializer()) }
    }

    private fun Req.applyBlueprint(): Reply {
        val bp = blueprints.firstOrNull { it.id == s("blueprintId") } ?: return fail(HttpStatusCode.NotFound, "blueprint_not_found")
        return onPaidMemo(p("id")) { m -> addMemory(m, bp.name, answer(m, bp.prompt), "blueprint") }
    }

    private fun addMemory(m: Memo, title: String, content: String, source: String): Reply {
        val x = Memory(UUID.randomUUID().toString(), title, content, source).also { m.memories += it }
        return success("memoryId" to x.id, "content" to content)
    }

    // --- tags and statistics --------------------------------------------------------------------

    private fun Req.createTag(): Reply {
        val name = s("name")?.trim().orEmpty()
        if (name.isEmpty()) return fail(HttpStatusCode.BadRequest, "name_empty")
        val mine = tags.getOrPut(user) { mutableListOf() }
        val tag = mine.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: ServerTag(UUID.randomUUID().toString(), name, TagStyle(TAG_COLORS[mine.size % TAG_COLORS.size])).also { mine += it }
        return reply(TagCreateResponse(tag), TagCreateResponse.serializer())
    }

    private fun Req.linkTag(link: Boolean): Reply = onMemo { m ->
        val tag = tags[user].orEmpty().firstOrNull { it.id == p("tagId") }
            ?: return@onMemo fail(HttpStatusCode.NotFound, "tag_not_found")
        if (link) m.tagIds += tag.id else m.tagIds -= tag.id
        success()
    }

    private fun Req.statistics(): Reply {
        val mine = memos.values.filter { it.userId == user }
        val userTags = tags[user].orEmpty()
        val words = mine.filter { it.status == DONE }.sumOf { m -> m.transcript.split(Regex("\\s+")).count { it.isNotBlank() } }
        val now = Instant.now()
        val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
        fun created(m: Memo) = runCatching { Instant.parse(m.createdAt) }.getOrDefault(now)
        fun period(ms: List<Memo>) = StatPeriod(ms.size, ms.sumOf { it.memories.size }, ms.sumOf { it.durationSec })
        val assigned = mine.sumOf { it.tagIds.size }
        val stats = Statistics(
            memoCount = mine.size,
            memoryCount = mine.sumOf { it.memories.size },
            totalAudioDuration = mine.sumOf { it.durationSec },
            totalWordCount = words,
            averageWordCount = if (mine.isEmpty()) 0 else words / mine.size,
            averageAudioDuration = if (mine.isEmpty()) 0 else mine.sumOf { it.durationSec } / mine.size,
            longestRecording = mine.maxOfOrNull { it.durationSec } ?: 0,
            todayStats = period(mine.filter { created(it).atZone(ZoneId.systemDefault()).toLocalDate() == today }),
            last30DaysStats = period(mine.filter { created(it) >= now - Duration.ofDays(30) }),
            totalTags = userTags.size,
            memosWithoutTags = mine.count { it.tagIds.isEmpty() },
            assignedTags = assigned,
            averageTagsPerMemo = if (mine.isEmpty()) 0.0 else assigned.toDouble() / mine.size,
            mostUsedTags = userTags.map { t -> StatTag(t.id, t.name, mine.count { t.id in it.tagIds }) }
                .filter { it.count > 0 }.sortedByDescending { it.count }.take(5),
        )
        return reply(stats, Statistics.serializer())
    }

    // --- recipes --------------------------------------------------------------------------------

    private fun Req.recipeList(filter: (Recipe) -> Boolean): Reply {
        val list = recipes.values.filter(filter).map {
            ServerRecipe(it.id, it.slug, latestVersion = it.versions.size, subscribed = it.id in subs(user), isOwn = it.owner == user)
        }
        return reply(buildJsonObject { put("recipes", json.encodeToJsonElement(ListSerializer(ServerRecipe.serializer()), list)) })
    }

    private fun Req.versionRow(number: Int): JsonObject? {
        val title = s("title")?.trim().orEmpty()
        val prompt = s("promptDefault")?.trim().orEmpty()
        if (title.isEmpty() || prompt.isEmpty()) return null
        return buildJsonObject {
            put("version", number)
            put("title", title)
            put("promptDefault", prompt)
            s("promptSmall")?.let { put("promptSmall", it) }
        }
    }

    private fun Req.createRecipe(): Reply {
        val row = versionRow(1) ?: return fail(HttpStatusCode.BadRequest, "title_or_prompt_empty")
        val r = Recipe(UUID.randomUUID().toString(), s("slug")?.takeIf { it.isNotBlank() } ?: s("title")!!.take(64), owner = user)
        r.versions += row
        recipes[r.id] = r
        return reply(RecipeCreatedResponse(RecipeCreatedRecipe(r.id)), RecipeCreatedResponse.serializer())
    }

    private fun Req.newRecipeVersion(): Reply = onRecipe { r ->
        if (r.owner != user) return@onRecipe fail(HttpStatusCode.Forbidden, "not_owner")
        val row = versionRow(r.versions.size + 1) ?: return@onRecipe fail(HttpStatusCode.BadRequest, "title_or_prompt_empty")
        r.versions += row
        success("version" to r.versions.size)
    }

    private fun Req.runRecipe(): Reply = onRecipe { r ->
        val v = r.versions.last()
        val prompt = pickLocalized(v["promptDefault"]).orEmpty()
        onPaidMemo(s("memoId").orEmpty()) { m -> addMemory(m, pickLocalized(v["title"]) ?: r.slug, answer(m, prompt), "recipe") }
    }

    // --- group sessions -------------------------------------------------------------------------

    private fun Session.group() = GroupSession(id, state, roomLabel, resultMemoId = null)
    private fun Track.info() = SessionTrackInfo(id, userId, displayName, state)

    private fun settle(s: Session) {
        if (s.state == "stopped" && s.tracks.isNotEmpty() && s.tracks.all { it.state == "uploaded" }) s.state = "done"
    }

    private fun Req.joinInfo(): Reply {
        val s = sessions.values.firstOrNull { it.token == p("token") } ?: return fail(HttpStatusCode.NotFound, "not_found")
        return reply(
            JoinInfoResponse(true, s.id, s.state, s.spaceName, s.hostName, s.roomLabel, participantCount = s.tracks.size),
            JoinInfoResponse.serializer(),
        )
    }

    private fun Req.join(): Reply {
        val session = sessions.values.firstOrNull { it.token == s("token") } ?: return fail(HttpStatusCode.NotFound, "not_found")
        val track = session.tracks.firstOrNull { it.userId == user } ?: run {
            if (session.state != "lobby" && session.state != "recording") return fail(HttpStatusCode.Conflict, "session_closed")
            val name = s("deviceLabel")?.trim()?.takeIf { it.isNotEmpty() } ?: "Teilnehmer ${session.tracks.size + 1}"
            Track(UUID.randomUUID().toString(), user, name).also { session.tracks += it }
        }
        return reply(JoinResponse(true, session.group(), track.id), JoinResponse.serializer())
    }

    private fun Req.uploadTrack(): Reply = onSession { s ->
        val t = s.tracks.first { it.userId == user }
        t.audio = parts["file"] ?: return@onSession fail(HttpStatusCode.BadRequest, "file_missing")
        t.state = "uploaded"
        settle(s)
        success("trackId" to t.id)
    }

    // --- transcription and answers --------------------------------------------------------------

    private fun addAudio(m: Memo, bytes: ByteArray, samples: FloatArray) {
        val offset = m.audioSeconds
        m.chunks += bytes to samples
        val first = m.utterances.size + 1
        // Utterances come from the energy of the decoded samples alone. voicedSpans also assigns
        // each span's speaker, given at most the expectedSpeakers hint. Nothing is recognized from
        // the sound.
        m.utterances += StandInAudio.voicedSpans(samples, m.expectedSpeakers).mapIndexed { i, v ->
            val s = offset + v.start
            val e = offset + v.end
            val how = if (v.loudness > 0.3) "laut" else if (v.loudness < 0.05) "leise" else "in normaler Lautstärke"
            // The utterance text describes the span instead of words heard in it. For example,
            // span 3 of a memo at 4.2 to 6.0 s with loudness 0.12 reads "Redebeitrag 3 von 4,2 bis
            // 6,0 s, 1,8 s lang, in normaler Lautstärke.". Find-replace, questions, blueprints and
            // recipes all work on these generated sentences.
            Utterance(v.speaker, s, e, "Redebeitrag ${first + i} von ${sec(s)} bis ${sec(e)} s, ${sec(e - s)} s lang, $how.")
        }
        m.headline = headlineOf(m)
        deriveMemories(m)
        // Every upload, append or retry restarts the two-fetch cycle from detail(). Until the memo
        // is done again, list() hides its headline and onPaidMemo answers 409, even though the
        // headline and memories were just rebuilt.
        m.status = TRANSCRIBING
        m.seen = false
    }

    private fun retranscribe(m: Memo) {
        val chunks = m.chunks.toList()
        m.chunks.clear()
        m.utterances.clear()
        chunks.forEach { (bytes, samples) -> addAudio(m, bytes, samples) }
        if (chunks.isEmpty()) m.status = TRANSCRIBING
    }

    /** Headline from the audio's length and the number of voiced spans. */
    private fun headlineOf(m: Memo): String {
        // The headline counts spans and speakers and never summarizes content. For example, 75.4 s
        // of audio with three spans from two speakers rounds to 75 s and gives "Aufnahme (1:15)
        // mit 3 Redebeiträgen von 2 Sprechern". A single speaker adds no "von … Sprechern" suffix.
        val len = m.audioSeconds.roundToInt()
        val duration = "%d:%02d".format(len / 60, len % 60)
        return when (val n = m.utterances.size) {
            0 -> "Aufnahme ($duration) ohne Sprache"
            1 -> "Aufnahme ($duration) mit 1 Redebeitrag"
            else -> "Aufnahme ($duration) mit $n Redebeiträgen" +
                (m.speakers.size.takeIf { it > 1 }?.let { " von $it Sprechern" } ?: "")
        }
    }

    private fun speakerShares(m: Memo) = m.utterances.groupBy { it.speaker }.toSortedMap().entries.joinToString("\n") { (sid, us) ->
        "${m.labels[sid] ?: sid}: ${us.size} ${if (us.size == 1) "Beitrag" else "Beiträge"}, ${sec(us.sumOf { it.end - it.start })} s"
    }

    /** The server's own memories of a memo, from its transcript; edited and generated ones stay. */
    private fun deriveMemories(m: Memo) {
        m.memories.removeAll { it.source == "transcript" }
        val derived = listOfNotNull(
            Memory(UUID.randomUUID().toString(), "Überblick", "${m.headline}. ${m.intro}", "transcript"),
            speakerShares(m).takeIf { it.isNotEmpty() }
                ?.let { Memory(UUID.randomUUID().toString(), "Sprecheranteile", it, "transcript") },
        )
        m.memories.addAll(0, derived)
    }

    /** Stands in for the server's LLM: an answer to [instruction] built from the memo's transcript lines. */
    private fun answer(m: Memo, instruction: String): String {
        val lines = m.utterances.map(m::line).ifEmpty { listOf(m.transcript) }
        val lower = instruction.lowercase()
        val language = Regex("ins (\\p{L}+)").find(instruction)?.groupValues?.get(1)
        // Instead of generating text, the answer is chosen by the first keyword found in the
        // lowercased instruction, in this order: translate, list, speakers, summary, else matching
        // lines. The "summary" blueprint prompt contains "zusammenfass", so it yields headline,
        // intro and the first transcript line. A translation request ("… ins Englische") returns
        // the lines unchanged under an "Übersetzung ins Englische" label. A prompt naming both
        // "stichpunkt" and "sprecher" gets the bullet list, since that case comes first.
        return when {
            "übersetz" in lower && language != null -> "Übersetzung ins $language:\n" + lines.joinToString("\n")
            "stichpunkt" in lower || "liste" in lower -> lines.joinToString("\n") { "• $it" }
            "sprecher" in lower -> speakerShares(m).ifEmpty { m.transcript }
            "zusammenfass" in lower -> "${m.headline}. ${m.intro}\n${lines.first()}"
            else -> {
                val asked = words(instruction)
                // A question word of four letters or more also matches longer words it begins.
                val hits = lines.filter { line ->
                    words(line).any { w -> asked.any { q -> w == q || (q.length >= 4 && w.startsWith(q)) } }
                }
                if (hits.isEmpty()) "Dazu steht nichts im Transkript (${m.utterances.size} Redebeiträge)."
                else hits.joinToString("\n")
            }
        }
    }

    private fun words(text: String) = Regex("\\p{L}{3,}|\\p{N}+").findAll(text.lowercase()).map { it.value }.toSet()

    private companion object {
        const val API = "/api/v1"
        const val TRANSCRIBING = "transcribing"
        const val DONE = "done"
        val POLL = SessionPollResponse.serializer()
        val TAG_COLORS = listOf("#E57373", "#64B5F6", "#81C784", "#FFB74D", "#BA68C8", "#4DB6AC")

        fun sec(seconds: Double): String = String.format(Locale.GERMANY, "%.1f", seconds)
    }
}
