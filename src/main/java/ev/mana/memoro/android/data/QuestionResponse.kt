/*
 * Serializable reply; when a field is absent, success decodes as false and answer as null.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class QuestionResponse(
    val success: Boolean = false,
    val answer: String? = null,
)
