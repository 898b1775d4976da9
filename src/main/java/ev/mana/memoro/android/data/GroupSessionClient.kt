/*
 * Wraps the HTTP calls for a group recording session: previewing an invitation token, joining with
 * it, polling session state and uploading an audio track. Each call first gets a fresh access
 * token from the auth client and sends it as a Bearer header, then builds its URL from the trimmed
 * base. Responses pass through ensureSessionOk, which throws on any non-2xx status before the JSON
 * body is decoded. Only joinInfo turns one status, 404, into a normal result.
 */
package ev.mana.memoro.android.data

import ev.mana.core.auth.AuthClient
import ev.mana.core.net.ManaMultipart
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File

/**
 * Calls gegen die `/api/v1/sessions`-Endpoints.
 */
class GroupSessionClient(
    private val http: HttpClient,
    apiBaseUrl: String,
    private val auth: AuthClient,
) {
    /**
     * trimEnd drops every trailing slash, so a base ending in "/" or "//" still joins with
     * "/api/v1/..." without a double slash.
     */
    private val base: String = apiBaseUrl.trimEnd('/')

    /** Vorschau zu einem Einladungs-Token; bei 404 kommt `error = "not_found"` zurück. */
    suspend fun joinInfo(token: String): JoinInfoResponse {
        val bearer = auth.freshAccessToken()
        val resp = http.get("$base/api/v1/sessions/join-info/$token") {
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.Authorization, "Bearer $bearer")
        }
        // Checked before ensureSessionOk so that an unknown token gives a result with success =
        // false instead of an exception; other non-2xx codes still throw.
        if (resp.status.value == 404) {
            return JoinInfoResponse(
                success = false,
                error = "not_found",
            )
        }
        ensureSessionOk(resp)
        return resp.body<JoinInfoResponse>()
    }

    suspend fun join(token: String, deviceLabel: String? = null): JoinResponse {
        val bearer = auth.freshAccessToken()
        val resp = http.post("$base/api/v1/sessions/join") {
            header(HttpHeaders.Authorization, "Bearer $bearer")
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("token", JsonPrimitive(token))
                // When deviceLabel is null the key is left out of the JSON entirely rather than
                // sent as a JSON null.
                if (deviceLabel != null) put("deviceLabel", JsonPrimitive(deviceLabel))
            })
        }
        ensureSessionOk(resp)
        return resp.body<JoinResponse>()
    }

    suspend fun poll(sessionId: String): SessionPollResponse {
        val bearer = auth.freshAccessToken()
        val resp = http.get("$base/api/v1/sessions/$sessionId") {
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.Authorization, "Bearer $bearer")
        }
        ensureSessionOk(resp)
        return resp.body<SessionPollResponse>()
    }

    /** Lädt die Audiodatei samt Dauer und Startzeit als Multipart-Upload hoch. */
    suspend fun uploadTrack(
        sessionId: String,
        file: File,
        durationSec: Int,
        recordingStartedAtIso: String,
    ) {
        val bearer = auth.freshAccessToken()
        // The same boundary string must go into the body and into the Content-Type header below,
        // or the server cannot split the parts.
        val boundary = ManaMultipart.randomBoundary("----memoro")
        val body = ManaMultipart.build(
            boundary = boundary,
            fileName = file.name,
            fileContentType = "audio/m4a",
            fileBytes = file.readBytes(),
            fields = linkedMapOf(
                "duration" to durationSec.toString(),
                "recordingStartedAt" to recordingStartedAtIso,
            ),
        )
        val resp = http.post("$base/api/v1/sessions/$sessionId/track") {
            header(HttpHeaders.Authorization, "Bearer $bearer")
            header(HttpHeaders.ContentType, "multipart/form-data; boundary=$boundary")
            setBody(body)
        }
        // There is no response body to return; a 2xx status alone counts as success.
        ensureSessionOk(resp)
    }

    /**
     * For a 500 response with a long error page, the exception message is "HTTP 500: " followed by
     * only the first 300 characters of the body.
     */
    private suspend fun ensureSessionOk(resp: HttpResponse) {
        if (resp.status.value in 200..299) return
        val text = resp.bodyAsText()
        throw IllegalStateException("HTTP ${resp.status.value}: ${text.take(300)}")
    }
}
