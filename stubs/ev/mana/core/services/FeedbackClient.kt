// Stand-in for the maker's ev.mana.core.services library: sends in-app feedback with app name and
// version to the feedback endpoint under the auth server (POST <auth baseUrl>/feedback).
package ev.mana.core.services

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FeedbackClient(
    private val http: HttpClient,
    private val auth: AuthClient,
    private val appName: String,
    private val appVersion: String?,
) {
    /** Sends [message]; signed in it carries the user's token, signed out it goes anonymously. Throws on failure. */
    suspend fun send(message: String) {
        val token = if (auth.currentSubject() != null) auth.freshAccessToken() else null
        val body = buildJsonObject {
            put("app", appName)
            put("version", appVersion)
            put("message", message)
        }
        val resp = http.post("${auth.baseUrl}/feedback") {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        check(resp.status.isSuccess()) { "Feedback konnte nicht gesendet werden (HTTP ${resp.status.value})." }
    }
}
