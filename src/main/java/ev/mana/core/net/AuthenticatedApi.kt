package ev.mana.core.net

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.JsonElement

/**
 * Sends requests with a fresh bearer token of [auth]. The status is not checked here; callers read
 * it from the returned response. Throws when signed out (from [AuthClient.freshAccessToken]).
 */
class AuthenticatedApi(private val http: HttpClient, val auth: AuthClient) {

    suspend fun get(url: String, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
        val token = auth.freshAccessToken()
        return http.get(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
            block()
        }
    }

    /** A non-null [body] is sent as JSON text, independent of the client's content negotiation. */
    suspend fun post(url: String, body: JsonElement? = null, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
        val token = auth.freshAccessToken()
        return http.post(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
            if (body != null) setBody(TextContent(body.toString(), ContentType.Application.Json))
            block()
        }
    }
}
