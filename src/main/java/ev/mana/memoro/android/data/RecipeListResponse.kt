/*
 * Deserializes a recipe list; a missing recipes key yields an empty list.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RecipeListResponse(
    val recipes: List<ServerRecipe> = emptyList(),
)
