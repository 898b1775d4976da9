package ev.mana.memoro.android.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Resolve a possibly-localised JSON field to a single string.
 *
 * A field may be a plain string or an object like `{ "de": "...", "en": "..." }`.
 * We prefer the `lang` key and fall back to `de`, then `en`, then the first key.
 * Returns null when nothing usable exists.
 */
fun pickLocalized(
    el: JsonElement?,
    lang: String = "de",
): String? =
    el?.let {
        runCatching {
            val primitive = it as? JsonPrimitive
            // A JSON null is a primitive with null content, so it reaches jsonObject, which
            // throws; runCatching then returns null.
            if (primitive != null && primitive.contentOrNull != null) {
                primitive.contentOrNull
            } else {
                val obj = it.jsonObject
                // A non-primitive value under an earlier key throws, returning null instead of
                // trying the later keys.
                obj[lang]?.jsonPrimitive?.contentOrNull
                    ?: obj["de"]?.jsonPrimitive?.contentOrNull
                    ?: obj["en"]?.jsonPrimitive?.contentOrNull
                    ?: obj.values.firstOrNull()?.jsonPrimitive?.contentOrNull
            }
        }.getOrNull()
    }
