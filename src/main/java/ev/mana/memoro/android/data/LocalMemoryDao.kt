/*
 * Reads and writes rows of the memories_local table for one memo through Room-generated suspend
 * queries; each call stands alone, with no shared state or required order.
 */
package ev.mana.memoro.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocalMemoryDao {
    /**
     * Inserting a row whose id already exists replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(memory: LocalMemoryEntity)

    /**
     * Rows come oldest first, with createdAtIso compared as text.
     */
    @Query("SELECT * FROM memories_local WHERE memoId = :memoId ORDER BY createdAtIso ASC")
    suspend fun forMemo(memoId: String): List<LocalMemoryEntity>

    /**
     * Get the latest memory of a given template-key for a memo, or null
     * if none exists.
     */
    @Query(
        "SELECT * FROM memories_local WHERE memoId = :memoId AND templateKey = :key ORDER BY createdAtIso DESC LIMIT 1",
    )
    suspend fun forMemoAndTemplate(memoId: String, key: String): LocalMemoryEntity?

    @Query("DELETE FROM memories_local WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM memories_local WHERE memoId = :memoId")
    suspend fun deleteForMemo(memoId: String)
}
