package ev.mana.memoro.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Reflection-prompt template, either built in or authored by the user, which
 * can optionally take part in automatic reflection.
 */
@Entity(tableName = "memory_templates")
data class MemoryTemplateEntity(
    @PrimaryKey val id: String,
    /** Stable identifier of the template. */
    val key: String,
    val name: String,
    val prompt: String,
    /** Whether this template runs as part of automatic reflection. */
    val isAutoEnabled: Boolean = false,
    /** Whether this template ships with the app. */
    val isBuiltIn: Boolean = false,
    val sortOrder: Int = 0,
    /** Server-side recipe id — null for local-only templates. */
    val serverRecipeId: String? = null,
    val promptSmall: String? = null,
    val isServerOwned: Boolean = false,
)
