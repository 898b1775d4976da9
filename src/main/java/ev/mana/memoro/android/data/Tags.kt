package ev.mana.memoro.android.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** JSON helpers for the generic tag list. Unknown keys are ignored; blank or
 *  unparseable input decodes to an empty list. */
private val tagsJson = Json { ignoreUnknownKeys = true }
/**
 * Shared by encode and decode, so stored strings round-trip.
 */
private val tagsSerializer = ListSerializer(LocalTag.serializer())

fun encodeTags(tags: List<LocalTag>): String = tagsJson.encodeToString(tagsSerializer, tags)

fun decodeTags(raw: String?): List<LocalTag> {
    if (raw.isNullOrBlank()) return emptyList()
    // Catches any exception, including a field type mismatch.
    return runCatching { tagsJson.decodeFromString(tagsSerializer, raw) }.getOrDefault(emptyList())
}
