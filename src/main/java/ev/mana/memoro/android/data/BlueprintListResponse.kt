/*
 * Serializable wrapper around a list of server blueprints; an input with no blueprints field
 * decodes to an empty list.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class BlueprintListResponse(
  val blueprints: List<ServerBlueprint> = emptyList(),
)
