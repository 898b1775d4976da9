/*
 * For each version from 1 to 5, builds memoro.db by hand at that version and then checks that the
 * app still opens it with its rows. onCreate makes the version-1 memos table, applies the first
 * version−1 migrations, and inserts a memo (and at version 5 a local memory). The helper then
 * closes the file. The app's repository opens the same file and must migrate it forward before
 * byId can find the row.
 */
package ev.mana.memoro.android.data

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import ev.mana.memoro.android.MemoroApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/** A database file written at each older version (with the given migrations' SQL) opens at version 6 with its rows. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class MigrationTest(private val version: Int) {

    @Test
    fun olderDatabaseOpensWithItsRows() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<MemoroApp>()
        val migrations = listOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
        // The name must match the file the app's database opens, or the repository would not find
        // m1.
        val config = SupportSQLiteOpenHelper.Configuration.builder(app).name("memoro.db")
            .callback(object : SupportSQLiteOpenHelper.Callback(version) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL(
                        "CREATE TABLE memos (id TEXT NOT NULL PRIMARY KEY, localPath TEXT, createdAtIso TEXT NOT NULL, " +
                            "durationSec INTEGER NOT NULL, serverId TEXT, headline TEXT, transcript TEXT, status TEXT NOT NULL)",
                    )
                    // For example, version 3 applies 1→2 and 2→3, while version 1 applies none.
                    migrations.take(version - 1).forEach { it.migrate(db) }
                    // From v4 on the flags have no column default.
                    val flags = if (version >= 4) ", isPinned, isLocalOnly" to ", 1, 0" else "" to ""
                    db.execSQL(
                        "INSERT INTO memos (id, localPath, createdAtIso, durationSec, serverId, headline, transcript, " +
                            "status${flags.first}) VALUES ('m1', NULL, '2026-01-02T10:00:00Z', 42, 's1', 'Alt', 'Text', " +
                            "'done'${flags.second})",
                    )
                    // Only the version-5 file gets a local_memories row; earlier versions check
                    // only the memo.
                    if (version == 5) {
                        db.execSQL(
                            "INSERT INTO local_memories VALUES ('l1', 'm1', 'Kernpunkte', '- a', 'template', 'key_points', " +
                                "'2026-01-02T10:01:00Z', 0)",
                        )
                    }
                }

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }).build()
        // Reading writableDatabase runs onCreate; closing releases the file before the app opens
        // it.
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }

        val repo = app.container.repo
        val memo = repo.byId("m1")!!
        // durationSec is turned into a string so a single list comparison covers all four fields.
        assertEquals(listOf("Alt", "Text", "done", "42"), listOf(memo.headline, memo.transcript, memo.status, "${memo.durationSec}"))
        if (version == 5) assertEquals(listOf("- a"), repo.localMemories("m1").map { it.content })
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "v{0}")
        fun versions() = (1..5).map { arrayOf<Any>(it) }
    }
}
