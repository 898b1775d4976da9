/*
 * Serializable recipe record from the server; optional fields that are absent default to null or
 * false.
 */
package ev.mana.memoro.android.data

@kotlinx.serialization.Serializable
data class ServerRecipe(
    val id: String,
    val slug: String? = null,
    val latestVersion: Int? = null,
    val subscribed: Boolean = false,
    val isOwn: Boolean = false,
    val coverMediaId: String? = null,
) {
    /**
     * Null whenever coverMediaId is null.
     */
    val coverThumbUrl: String?
        get() = coverMediaId?.let { "https://media.example/api/v1/media/$it/file/thumb" }
}
