/*
 * Checks the library's pure helpers with plain JUnit: matches against title, transcript and tag
 * names, statusLabel's German labels, formatElapsed, and memoDateSections measured from a fixed
 * today.
 */
package ev.mana.memoro.android.ui

import ev.mana.memoro.android.data.LocalTag
import ev.mana.memoro.android.data.MemoEntity
import ev.mana.memoro.android.data.encodeTags
import ev.mana.memoro.android.ui.screens.formatElapsed
import ev.mana.memoro.android.ui.screens.matches
import ev.mana.memoro.android.ui.screens.memoDateSections
import ev.mana.memoro.android.ui.screens.statusLabel
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the library rests on: search matching, status and time labels, day grouping. */
class LibraryRulesTest {
    /**
     * Builds a memo titled "Titel <id>"; the iso date, the transcript and the single tag are
     * optional, and tagsJson stays null when no tag is given.
     */
    private fun memo(id: String, iso: String = "", transcript: String? = null, tag: String? = null) =
        MemoEntity(id, null, iso, 0, displayName = "Titel $id", transcript = transcript,
            tagsJson = tag?.let { encodeTags(listOf(LocalTag("t", it))) })

    @Test fun searchStatusAndElapsed() {
        val m = memo("A", transcript = "Milch und Brot", tag = "Einkauf")
        // A blank query matches. " titel a " matches after trimming and ignoring case. "BROT" is
        // found in the transcript, and "kauf" is found as part of the tag "Einkauf".
        assertEquals(listOf(true, true, true, true, false),
            listOf("", " titel a ", "BROT", "kauf", "Butter").map(m::matches))
        // A null transcript is not searched as the text "null".
        assertEquals(false, memo("B").matches("null"))
        // Unknown statuses, such as the empty string, fall back to "Fehler", the same label as
        // "error".
        assertEquals(listOf("transkribiert…", "fertig", "lokal", "lädt hoch…", "Fehler", "Fehler"),
            listOf("transcribing", "done", "local", "uploading", "error", "").map(::statusLabel))
        // Hours appear only from 3600 s on: 3725 = 1 h 2 min 5 s gives 1:02:05, while 3599 stays
        // 59:59.
        assertEquals(listOf("00:00", "00:59", "59:59", "1:02:05"), listOf(0, 59, 3599, 3725).map(::formatElapsed))
    }

    @Test fun memosAreGroupedByDayNewestFirst() {
        val memos = listOf(
            memo("1", "2024-01-15T09:00:00"), memo("2", "kaputt"), memo("3", "2024-01-16T08:00:00"),
            memo("4", "2024-01-15T18:00:00"), memo("5", "2024-01-10T12:00:00"), memo("6", "2023-12-01T12:00:00"),
            memo("7", "2024-01-02T12:00:00"),
        )
        // With today set to 2024-01-16, the 16th is Heute and the 15th is Gestern. The 10th, six
        // days back, gets a weekday name and the 2nd gets day and month. The 2023 date adds its
        // year, and the unparseable "kaputt" goes last under Ohne Datum. Inside Gestern the
        // expected order is 1 then 4, although 4 is later that day.
        val sections = memoDateSections(memos, today = LocalDate(2024, 1, 16))
        assertEquals(
            listOf("Heute" to "3", "Gestern" to "14", "Mittwoch" to "5", "2. Januar" to "7", "1. Dezember 2023" to "6", "Ohne Datum" to "2"),
            sections.map { it.label to it.memos.joinToString("") { m -> m.id } },
        )
    }
}
