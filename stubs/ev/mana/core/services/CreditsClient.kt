// Stand-in for the maker's ev.mana.core.services library: reads the signed-in user's Mana credit
// balance from the credits server (GET <baseUrl>/credits/balance).
package ev.mana.core.services

import ev.mana.core.net.AuthenticatedApi
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CreditsClient(private val api: AuthenticatedApi, baseUrl: String) {
    private val base = baseUrl.trimEnd('/')

    /** Current balance in credits. Throws when signed out or on a non-2xx answer. */
    suspend fun balance(): Int {
        val resp = api.get("$base/credits/balance")
        val text = resp.bodyAsText()
        check(resp.status.isSuccess()) { "Guthaben nicht abrufbar (HTTP ${resp.status.value})." }
        return Json.parseToJsonElement(text).jsonObject.getValue("balance").jsonPrimitive.int
    }
}
