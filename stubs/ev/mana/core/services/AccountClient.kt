// Stand-in for the maker's ev.mana.core.services library: reads the signed-in account from the
// auth server (GET <auth baseUrl>/auth/user).
package ev.mana.core.services

import ev.mana.core.net.AuthenticatedApi
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class AccountInfo(val userId: String, val email: String)

class AccountClient(private val api: AuthenticatedApi) {

    /** The signed-in account as the server knows it. Throws when signed out or on a non-2xx answer. */
    suspend fun info(): AccountInfo {
        val resp = api.get("${api.auth.baseUrl}/auth/user")
        val text = resp.bodyAsText()
        check(resp.status.isSuccess()) { "Konto nicht abrufbar (HTTP ${resp.status.value})." }
        val o = Json.parseToJsonElement(text).jsonObject
        return AccountInfo(o.getValue("userId").jsonPrimitive.content, o.getValue("email").jsonPrimitive.content)
    }
}
