/*
 * Reads and writes memory template rows through Room, with list queries sorted by sortOrder except
 * all, plus lookup, insert-or-replace, update and delete by id.
 */
package ev.mana.memoro.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for the [MemoryTemplateEntity] table.
 */
@Dao
interface MemoryTemplateDao {

    /**
     * No ORDER BY, so row order is unspecified.
     */
    @Query("SELECT * FROM memory_templates")
    suspend fun all(): List<MemoryTemplateEntity>

    @Query("SELECT * FROM memory_templates ORDER BY sortOrder ASC")
    fun observeAll(): Flow<List<MemoryTemplateEntity>>

    /**
     * Room stores Boolean as INTEGER, so 1 matches true.
     */
    @Query("SELECT * FROM memory_templates WHERE isAutoEnabled = 1 ORDER BY sortOrder ASC")
    suspend fun autoEnabled(): List<MemoryTemplateEntity>

    @Query("SELECT * FROM memory_templates WHERE id = :id LIMIT 1")
    suspend fun byId(id: String): MemoryTemplateEntity?

    @Query("SELECT MAX(sortOrder) FROM memory_templates")
    suspend fun maxSortOrder(): Int?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(template: MemoryTemplateEntity)

    /**
     * Matches rows by primary key, so a missing row is not inserted.
     */
    @Update
    suspend fun update(template: MemoryTemplateEntity)

    @Query("DELETE FROM memory_templates WHERE id = :id")
    suspend fun delete(id: String)
}
