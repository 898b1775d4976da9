/*
 * Holds one recipe version; title and prompts stay untyped JSON elements or null.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RecipeVersionRow(
    val version: Int = 1,
    val title: JsonElement? = null,
    val promptDefault: JsonElement? = null,
    val promptSmall: JsonElement? = null,
)
