/*
 * Serializable wrapper whose required recipe field holds a nested RecipeCreatedRecipe object.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RecipeCreatedResponse(val recipe: RecipeCreatedRecipe)
