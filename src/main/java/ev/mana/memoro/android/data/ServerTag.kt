/*
 * Serializable server tag record that converts to a LocalTag.
 */
package ev.mana.memoro.android.data

@kotlinx.serialization.Serializable
data class ServerTag(
    val id: String,
    val name: String,
    val style: TagStyle? = null,
) {
    /**
     * A null style gives a null color.
     */
    fun toLocal(): LocalTag = LocalTag(id = id, name = name, color = style?.color)
}
