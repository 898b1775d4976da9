/*
 * Serializable record with one required id string; decoding fails if the id is missing.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class RecipeCreatedRecipe(val id: String)
