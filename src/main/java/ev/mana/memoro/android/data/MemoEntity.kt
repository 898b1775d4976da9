package ev.mana.memoro.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Columns must match the v6 schema produced by the migrations in Migrations.kt.
 */
@Entity(tableName = "memos")
data class MemoEntity(
    @PrimaryKey val id: String,
    val localPath: String?,
    val createdAtIso: String,
    val durationSec: Int,
    /** Server memory id. */
    val serverId: String? = null,
    val headline: String? = null,
    val transcript: String? = null,
    /** Processing status; defaults to "local". */
    val status: String = "local",
    /** Display name. Blank or null → fall back to [headline] or "Aufnahme". */
    val displayName: String? = null,
    /** Pin state. */
    val isPinned: Boolean = false,
    /** JSON-encoded array of [LocalTag], decoded by [tags]. */
    val tagsJson: String? = null,
    /** Local-only flag. */
    val isLocalOnly: Boolean = false,
    /** Expected speaker count, null if not set. */
    val expectedSpeakers: Int? = null,
) {
    /**
     * Blank counts as missing. With displayName "  " and headline null the title is "Aufnahme".
     */
    val displayTitle: String
        get() = displayName?.takeIf { it.isNotBlank() }
            ?: headline?.takeIf { it.isNotBlank() }
            ?: "Aufnahme"

    /**
     * Decoded again from tagsJson on every access, with no caching.
     */
    val tags: List<LocalTag>
        get() = decodeTags(tagsJson)
}
