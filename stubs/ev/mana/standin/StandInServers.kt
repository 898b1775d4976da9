// Stand-in for the maker's servers (sign-in, credits, feedback, theme pass, avatar and the Memoro
// API): one Ktor CIO server on 127.0.0.1 and an ephemeral port, backed by StandInBackend.
package ev.mana.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.Closeable

class StandInServers private constructor(val backend: StandInBackend) : Closeable {

    val api = MemoroApiStandIn(backend)

    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        routing {
            authRoutes()
            accountServiceRoutes()
            api.install(this)
        }
    }.start(wait = false)

    val url: String = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }

    /** Points the app's API, auth and credits hosts at this server (read by AppContainer). */
    fun pointApp() {
        System.setProperty("memoro.api.url", url)
        System.setProperty("memoro.auth.url", url)
        System.setProperty("memoro.credits.url", url)
    }

    override fun close() {
        server.stop(gracePeriodMillis = 100, timeoutMillis = 2_000)
    }

    private fun Route.authRoutes() {
        post("/auth/register") {
            call.answer { val b = call.jsonBody(); backend.register(b.text("email"), b.text("password")).toJson() }
        }
        post("/auth/login") {
            call.answer { val b = call.jsonBody(); backend.signIn(b.text("email"), b.text("password")).toJson() }
        }
        post("/auth/refresh") {
            call.answer { backend.refresh(call.jsonBody().text("refreshToken")).toJson() }
        }
        post("/auth/logout") {
            call.answer {
                val refresh = runCatching { call.jsonBody()["refreshToken"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                backend.signOut(refresh, call.request.headers[HttpHeaders.Authorization])
                null
            }
        }
        post("/auth/password-reset") {
            call.answer { backend.requestPasswordReset(call.jsonBody().text("email")); ok() }
        }
        post("/auth/password-reset/confirm") {
            call.answer { val b = call.jsonBody(); backend.confirmPasswordReset(b.text("token"), b.text("password")); ok() }
        }
        get("/auth/user") {
            call.answer {
                val user = call.user()
                buildJsonObject { put("userId", user); put("email", backend.emailOf(user)) }
            }
        }
    }

    private fun Route.accountServiceRoutes() {
        get("/credits/balance") {
            call.answer { buildJsonObject { put("balance", backend.balance(call.user())) } }
        }
        // Signed out feedback is accepted too, without a user.
        post("/feedback") {
            call.answer {
                val b = call.jsonBody()
                backend.receiveFeedback(
                    userId = backend.userFor(call.request.headers[HttpHeaders.Authorization]),
                    appName = b.text("app"),
                    appVersion = b["version"]?.jsonPrimitive?.contentOrNull,
                    message = b.text("message"),
                )
                ok()
            }
        }
        get("/theme-pass") {
            call.answer {
                val pass = backend.themePassFor(call.user())
                buildJsonObject {
                    if (pass == null) put("pass", JsonNull)
                    else put("pass", buildJsonObject { put("themeId", pass.themeId); put("mode", pass.mode) })
                }
            }
        }
        get("/avatar") {
            val avatar = backend.userFor(call.request.headers[HttpHeaders.Authorization])?.let(backend::avatarOf)
            if (avatar == null) call.respond(HttpStatusCode.NotFound)
            else call.respondBytes(avatar.bytes, ContentType.parse(avatar.contentType))
        }
        put("/avatar") {
            call.answer {
                val user = call.user()
                val type = call.request.contentType().takeIf { it.match(ContentType.Image.Any) }
                    ?: throw StandInBackend.Refused(415, "Nur Bilder sind erlaubt.")
                backend.setAvatar(user, StandInBackend.Avatar(call.receive<ByteArray>(), type.toString()))
                ok()
            }
        }
    }

    private fun ApplicationCall.user(): String =
        backend.userFor(request.headers[HttpHeaders.Authorization]) ?: throw StandInBackend.Refused(401, "Nicht angemeldet.")

    companion object {
        fun start(backend: StandInBackend = StandInBackend()): StandInServers = StandInServers(backend)
    }
}

/** Answers the block's JSON (204 for null); a refusal becomes its status with {"error": message}. */
private suspend fun ApplicationCall.answer(block: suspend () -> JsonElement?) {
    val result = try {
        block()
    } catch (e: StandInBackend.Refused) {
        val error = buildJsonObject { put("error", e.message) }
        respondText(error.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(e.status))
        return
    }
    if (result == null) respond(HttpStatusCode.NoContent)
    else respondText(result.toString(), ContentType.Application.Json)
}

private suspend fun ApplicationCall.jsonBody(): JsonObject =
    runCatching { Json.parseToJsonElement(receiveText()).jsonObject }
        .getOrElse { throw StandInBackend.Refused(400, "Ungültige Anfrage.") }

private fun JsonObject.text(name: String): String =
    this[name]?.jsonPrimitive?.contentOrNull ?: throw StandInBackend.Refused(400, "Feld \"$name\" fehlt.")

private fun ok() = buildJsonObject { put("ok", true) }

private fun StandInBackend.Session.toJson() = buildJsonObject {
    put("accessToken", accessToken)
    put("refreshToken", refreshToken)
    put("expiresIn", expiresInSeconds)
    put("userId", userId)
    put("email", email)
}
