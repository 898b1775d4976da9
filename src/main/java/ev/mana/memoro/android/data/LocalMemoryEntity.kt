package ev.mana.memoro.android.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A "Memory" attached to a Memo. The [source] field tells where it
 * came from and defaults to "template".
 */
@Entity(
    tableName = "memories_local",
    foreignKeys = [
        ForeignKey(
            entity = MemoEntity::class,
            parentColumns = ["id"],
            childColumns = ["memoId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("memoId")],
)
/**
 * Deleting a memo cascades to its memories, and a memoId with no memo row fails to insert. memoId
 * is indexed for the per-memo queries.
 */
data class LocalMemoryEntity(
    @PrimaryKey val id: String,
    val memoId: String,
    val title: String,
    val content: String,
    val source: String = "template",
    /** Template key this memory was generated from, if any. */
    val templateKey: String? = null,
    val createdAtIso: String,
    val sortOrder: Int = 0,
)
