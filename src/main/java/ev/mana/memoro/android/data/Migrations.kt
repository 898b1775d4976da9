/*
 * Room migrations carry the database from schema version 1 to 6, one step per version, each as raw
 * SQL on the open database. Steps 1→2, 2→3 and 5→6 add columns to memos in place, while 3→4
 * rebuilds memos through a copy table. Step 4→5 creates the template and local-memory tables, and
 * 5→6 moves the local memories into memories_local. Each step assumes the layout left by the one
 * before it, so they must run in version order. The file also holds the list of built-in memory
 * templates.
 */
package ev.mana.memoro.android.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Columns added by ALTER TABLE go at the end of the row; isPinned needs DEFAULT 0 because SQLite
 * rejects a NOT NULL column with no default on a table that may already hold rows.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE memos ADD COLUMN displayName TEXT")
        db.execSQL("ALTER TABLE memos ADD COLUMN isPinned INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE memos ADD COLUMN tagsJson TEXT")
    }
}

/** v3: local-only flag on memos. */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE memos ADD COLUMN isLocalOnly INTEGER NOT NULL DEFAULT 0")
    }
}

/** v4: rebuild the memos table with the current column set. */
val MIGRATION_3_4 = object : Migration(3, 4) {
    // memos_new declares the twelve columns with no DEFAULT clauses, unlike the columns added by
    // ALTER TABLE in earlier steps.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE memos_new (id TEXT NOT NULL PRIMARY KEY, localPath TEXT, " +
                "createdAtIso TEXT NOT NULL, durationSec INTEGER NOT NULL, serverId TEXT, " +
                "headline TEXT, transcript TEXT, status TEXT NOT NULL, displayName TEXT, " +
                "isPinned INTEGER NOT NULL, tagsJson TEXT, isLocalOnly INTEGER NOT NULL)",
        )
        // An explicit column list copies every row without depending on the column order of the
        // old table.
        db.execSQL(
            "INSERT INTO memos_new (id, localPath, createdAtIso, durationSec, serverId, " +
                "headline, transcript, status, displayName, isPinned, tagsJson, isLocalOnly) " +
                "SELECT id, localPath, createdAtIso, durationSec, serverId, headline, " +
                "transcript, status, displayName, isPinned, tagsJson, isLocalOnly FROM memos",
        )
        // The old table has to go before the rename, because memos_new cannot take a name that is
        // still in use.
        db.execSQL("DROP TABLE memos")
        db.execSQL("ALTER TABLE memos_new RENAME TO memos")
    }
}

/** v5: memory templates + local memories. */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE memory_templates (id TEXT NOT NULL PRIMARY KEY, key TEXT NOT NULL, " +
                "name TEXT NOT NULL, prompt TEXT NOT NULL, isAutoEnabled INTEGER NOT NULL, " +
                "isBuiltIn INTEGER NOT NULL, sortOrder INTEGER NOT NULL, " +
                "serverRecipeId TEXT, promptSmall TEXT, isServerOwned INTEGER NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE local_memories (id TEXT NOT NULL PRIMARY KEY, memoId TEXT NOT NULL, " +
                "title TEXT NOT NULL, content TEXT NOT NULL, source TEXT NOT NULL, " +
                "templateKey TEXT, createdAtIso TEXT NOT NULL, sortOrder INTEGER NOT NULL)",
        )
    }
}

/** v6: nullable expected speaker count on memos. */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // There is no default here, so existing rows get NULL, which the entity reads as "not
        // set".
        db.execSQL("ALTER TABLE memos ADD COLUMN expectedSpeakers INTEGER")
        // The entity's table is memories_local, tied to memos and indexed on memoId; the v5 rows
        // of local_memories move over, except those whose memo is gone.
        db.execSQL(
            "CREATE TABLE memories_local (id TEXT NOT NULL PRIMARY KEY, memoId TEXT NOT NULL, " +
                "title TEXT NOT NULL, content TEXT NOT NULL, source TEXT NOT NULL, templateKey TEXT, " +
                "createdAtIso TEXT NOT NULL, sortOrder INTEGER NOT NULL, FOREIGN KEY(memoId) " +
                "REFERENCES memos(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
        )
        // The name follows Room's index_<table>_<column> pattern, so Room's schema check finds the
        // index it expects.
        db.execSQL("CREATE INDEX index_memories_local_memoId ON memories_local (memoId)")
        // SELECT * works only because local_memories and memories_local declare the same eight
        // columns in the same order.
        db.execSQL("INSERT INTO memories_local SELECT * FROM local_memories WHERE memoId IN (SELECT id FROM memos)")
        db.execSQL("DROP TABLE local_memories")
    }
}

/**
 * Four built-in templates, each built from a unique key, a German label and a German instruction
 * text.
 */
val MEMORY_TEMPLATE_BUILT_INS = listOf(
    BuiltInTemplate("summary", "Zusammenfassung", "Fasse das Transkript in 3–5 klaren Sätzen zusammen."),
    BuiltInTemplate("key_points", "Kernpunkte", "Liste die wichtigsten Punkte als kurze Bulletpoints, jeweils mit einem Bindestrich beginnend."),
    BuiltInTemplate("todos", "To-Dos", "Extrahiere konkrete Aufgaben und To-Dos als Bulletpoints. Wenn keine vorkommen, antworte „Keine Aufgaben“."),
    BuiltInTemplate("open_questions", "Offene Fragen", "Welche offenen Fragen bleiben nach dieser Aufnahme? Liste sie als Bulletpoints; wenn keine, antworte „Keine“."),
)
