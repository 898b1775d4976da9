// Stand-in for the maker's ev.mana.core.auth library: a sign-in client talking HTTP/JSON to the auth
// server at baseUrl (routes /auth/...), with tokens kept in a TokenStore.
package ev.mana.core.auth

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A refused auth call; [message] is readable German text for the user. */
class AuthException(message: String, val status: Int? = null) : Exception(message)

/** The signed-in user as the UI shows it. */
data class AuthSession(val userId: String, val email: String)

class AuthClient(
    private val http: HttpClient,
    baseUrl: String,
    private val tokenStore: TokenStore,
) {
    /** Auth server root without trailing slash; the other account services live under it too. */
    val baseUrl: String = baseUrl.trimEnd('/')

    private val mutex = Mutex()
    private val state = MutableStateFlow<StoredTokens?>(null)
    private var loaded = false

    /** Current session, null when signed out. Collecting it loads the stored tokens first. */
    val session: Flow<AuthSession?> = flow {
        mutex.withLock { loadLocked() }
        emitAll(state.map { t -> t?.let { AuthSession(it.subject, it.email) } })
    }

    /** User id of the signed-in user, null when signed out. */
    suspend fun currentSubject(): String? = mutex.withLock { loadLocked() }?.subject

    suspend fun currentEmail(): String? = mutex.withLock { loadLocked() }?.email

    /**
     * A valid access token, refreshed with the refresh token shortly before it runs out.
     * Throws [AuthException] when signed out or when the server no longer accepts the refresh token
     * (the session is then cleared).
     */
    suspend fun freshAccessToken(): String = mutex.withLock {
        val t = loadLocked() ?: throw AuthException("Nicht angemeldet.")
        if (System.currentTimeMillis() < t.expiresAtMillis - EXPIRY_MARGIN_MS) return t.accessToken
        val resp = postJson("/auth/refresh", buildJsonObject { put("refreshToken", t.refreshToken) })
        if (resp.status.value == 401) {
            saveLocked(null)
            throw AuthException("Sitzung abgelaufen. Bitte erneut anmelden.", 401)
        }
        val renewed = sessionFrom(resp, "Sitzung konnte nicht erneuert werden")
        saveLocked(renewed)
        renewed.accessToken
    }

    suspend fun signIn(email: String, password: String) {
        val resp = postJson("/auth/login", credentials(email, password))
        val tokens = sessionFrom(resp, "Anmeldung fehlgeschlagen")
        mutex.withLock { saveLocked(tokens) }
    }

    /** Creates the account and signs it in. */
    suspend fun register(email: String, password: String) {
        val resp = postJson("/auth/register", credentials(email, password))
        val tokens = sessionFrom(resp, "Registrierung fehlgeschlagen")
        mutex.withLock { saveLocked(tokens) }
    }

    /** Revokes the refresh token on the server (best effort) and forgets the session locally. */
    suspend fun signOut() {
        mutex.withLock {
            val t = loadLocked() ?: return
            runCatching {
                http.post("$baseUrl/auth/logout") {
                    header(HttpHeaders.Authorization, "Bearer ${t.accessToken}")
                    setBody(TextContent(buildJsonObject { put("refreshToken", t.refreshToken) }.toString(), ContentType.Application.Json))
                }
            }
            saveLocked(null)
        }
    }

    /** Asks the server to mail a reset link to [email]; the link leads to [redirectTo]?token=…. */
    suspend fun requestPasswordReset(email: String, redirectTo: String) {
        val resp = postJson("/auth/password-reset", buildJsonObject {
            put("email", email.trim())
            put("redirectTo", redirectTo)
        })
        ensureOk(resp, "Zurücksetzen fehlgeschlagen")
    }

    /** Sets [newPassword] with the [token] from the reset link. */
    suspend fun confirmPasswordReset(token: String, newPassword: String) {
        val resp = postJson("/auth/password-reset/confirm", buildJsonObject {
            put("token", token)
            put("password", newPassword)
        })
        ensureOk(resp, "Passwort konnte nicht gesetzt werden")
    }

    private suspend fun loadLocked(): StoredTokens? {
        if (!loaded) {
            state.value = tokenStore.read()
            loaded = true
        }
        return state.value
    }

    private suspend fun saveLocked(tokens: StoredTokens?) {
        tokenStore.write(tokens)
        state.value = tokens
        loaded = true
    }

    private suspend fun postJson(path: String, body: JsonObject): HttpResponse =
        http.post("$baseUrl$path") { setBody(TextContent(body.toString(), ContentType.Application.Json)) }

    private suspend fun sessionFrom(resp: HttpResponse, failure: String): StoredTokens {
        ensureOk(resp, failure)
        val s = json.decodeFromString(SessionResponse.serializer(), resp.bodyAsText())
        return StoredTokens(
            accessToken = s.accessToken,
            refreshToken = s.refreshToken,
            expiresAtMillis = System.currentTimeMillis() + s.expiresIn * 1000,
            subject = s.userId,
            email = s.email,
        )
    }

    /** Throws [AuthException] with the server's `error` text, or "[failure] (HTTP n)." without one. */
    private suspend fun ensureOk(resp: HttpResponse, failure: String) {
        if (resp.status.isSuccess()) return
        val text = runCatching { resp.bodyAsText() }.getOrDefault("")
        val error = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
        throw AuthException(error?.takeIf { it.isNotBlank() } ?: "$failure (HTTP ${resp.status.value}).", resp.status.value)
    }

    private fun credentials(email: String, password: String) = buildJsonObject {
        put("email", email.trim())
        put("password", password)
    }

    @Serializable
    private data class SessionResponse(
        val accessToken: String,
        val refreshToken: String,
        val expiresIn: Long,
        val userId: String,
        val email: String,
    )

    private companion object {
        const val EXPIRY_MARGIN_MS = 10_000L
        val json = Json { ignoreUnknownKeys = true }
    }
}
