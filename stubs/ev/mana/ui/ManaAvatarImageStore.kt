// Stand-in for the maker's ev.mana.ui library: the signed-in user's avatar for the account button:
// initials from the e-mail and the picture the auth server holds (GET <auth baseUrl>/avatar).
package ev.mana.ui

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** [image] holds the encoded picture (PNG/JPEG bytes), null when the user has none. */
class ManaAvatar(val email: String, val initials: String, val image: ByteArray?)

class ManaAvatarImageStore(private val http: HttpClient, private val auth: AuthClient) {
    private val mutex = Mutex()
    private val images = HashMap<String, ByteArray?>()

    /** Null while signed out; follows sign-in and sign-out. */
    val avatar: Flow<ManaAvatar?> = auth.session.map { s ->
        s?.let { ManaAvatar(it.email, initialsOf(it.email), image(it.userId)) }
    }

    /** Cached per user; a failed request is not cached and yields null. */
    private suspend fun image(userId: String): ByteArray? = mutex.withLock {
        if (images.containsKey(userId)) return images[userId]
        val bytes = try {
            val token = auth.freshAccessToken()
            val resp = http.get("${auth.baseUrl}/avatar") { header(HttpHeaders.Authorization, "Bearer $token") }
            when {
                resp.status == HttpStatusCode.NotFound -> null.also { images[userId] = null }
                resp.status.isSuccess() -> resp.readRawBytes().also { images[userId] = it }
                else -> null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        bytes
    }

    companion object {
        /** "anna.berg@example.org" → "AB", "anna@example.org" → "A". */
        fun initialsOf(email: String): String =
            email.substringBefore('@').split('.', '_', '-', '+')
                .filter { it.isNotBlank() }
                .take(2)
                .joinToString("") { it.first().uppercase() }
                .ifEmpty { "?" }
    }
}
