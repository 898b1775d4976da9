/*
 * Room data-access interface for the memos table: one observable stream of all memos plus suspend
 * reads, writes and deletes by id or status.
 */
package ev.mana.memoro.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoDao {
    /**
     * Emits a fresh list whenever the memos table changes, newest first by string order of
     * createdAtIso.
     */
    @Query("SELECT * FROM memos ORDER BY createdAtIso DESC")
    fun observeAll(): Flow<List<MemoEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM memos WHERE id = :id")
    suspend fun byId(id: String): MemoEntity?

    @Query("SELECT * FROM memos WHERE status IN ('pending', 'failed') ORDER BY createdAtIso ASC")
    suspend fun unfinished(): List<MemoEntity>

    @Query("SELECT * FROM memos WHERE status IN (:statuses) ORDER BY createdAtIso ASC")
    suspend fun withStatus(statuses: List<String>): List<MemoEntity>

    /**
     * Skips memos still in the default "local" status; limit caps how many rows come back.
     */
    @Query("SELECT * FROM memos WHERE status <> 'local' ORDER BY createdAtIso DESC LIMIT :limit")
    suspend fun latest(limit: Int): List<MemoEntity>

    @Query("SELECT * FROM memos WHERE serverId IS NOT NULL ORDER BY createdAtIso DESC")
    suspend fun withServerId(): List<MemoEntity>

    /**
     * Has no WHERE clause, so it flags every row.
     */
    @Query("UPDATE memos SET isLocalOnly = 1")
    suspend fun markAllLocalOnly()

    /**
     * REPLACE removes any row with the same id before inserting this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(memo: MemoEntity)

    @Update
    suspend fun update(memo: MemoEntity)

    @Query("DELETE FROM memos WHERE id = :id")
    suspend fun delete(id: String)
}
