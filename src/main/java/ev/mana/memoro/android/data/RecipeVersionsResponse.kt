/*
 * Holds a deserialized list of recipe version rows, empty when the field is missing.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RecipeVersionsResponse(
    val versions: List<RecipeVersionRow> = emptyList(),
)
