package ev.mana.core.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Unknown keys are skipped and absent or null values fall back to the DTOs' defaults, so server
 * fields added later do not break decoding. Null properties are left out when encoding.
 */
private val manaJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}

/** The shared HTTP client: JSON bodies (`setBody(JsonObject)`, `body<T>()`) through kotlinx.serialization. */
fun manaHttpClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) {
    install(ContentNegotiation) { json(manaJson) }
}
