// Stand-in for the maker's ev.mana.ui library: asks the cross-app theme pass of the signed-in user
// (GET <auth baseUrl>/theme-pass).
package ev.mana.ui

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A pass carries the theme (and optionally the mode) the user chose for all apps. */
data class ThemePass(val themeId: String, val mode: String?)

class ThemePassClient(private val http: HttpClient, private val auth: AuthClient) {

    /** The user's pass; null when signed out or without a pass. Throws on a failed request. */
    suspend fun fetch(): ThemePass? {
        if (auth.currentSubject() == null) return null
        val token = auth.freshAccessToken()
        val resp = http.get("${auth.baseUrl}/theme-pass") { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = resp.bodyAsText()
        check(resp.status.isSuccess()) { "Theme-Pass nicht abrufbar (HTTP ${resp.status.value})." }
        val pass = Json.parseToJsonElement(text).jsonObject["pass"] as? JsonObject ?: return null
        val themeId = pass["themeId"]?.jsonPrimitive?.contentOrNull ?: return null
        return ThemePass(themeId, pass["mode"]?.jsonPrimitive?.contentOrNull)
    }
}
