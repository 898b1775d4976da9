/*
 * Server reply to an upload; defaults let missing JSON keys still decode.
 */
package ev.mana.memoro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(val success: Boolean = false, val memoId: String? = null, val error: String? = null)
