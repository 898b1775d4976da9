/*
 * Room database with three entity tables at schema version 6, handing out one DAO per table.
 */
package ev.mana.memoro.android.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [MemoEntity::class, LocalMemoryEntity::class, MemoryTemplateEntity::class],
    version = 6,
    exportSchema = true,
)
abstract class MemoDatabase : RoomDatabase() {
    abstract fun dao(): MemoDao
    abstract fun localMemoryDao(): LocalMemoryDao
    abstract fun templateDao(): MemoryTemplateDao
}
