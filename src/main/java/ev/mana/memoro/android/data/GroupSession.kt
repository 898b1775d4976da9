/*
 * Serializable group session with an id and a state; roomLabel and resultMemoId become null when
 * the input omits them.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupSession(
  val id: String,
  val state: String,
  val roomLabel: String? = null,
  val resultMemoId: String? = null,
)
