// Stand-in for the maker's ev.mana.core.time library: German date labels and day grouping for
// ISO timestamps (kotlinx-datetime, system time zone); only the members the app calls.
package ev.mana.core.time

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toLocalDateTime

/** One day's group: [key] is the ISO date ("unknown" for items without a date), [label] its German header. */
data class ManaDateSection<T>(val key: String, val label: String, val items: List<T>)

/**
 * Groups [items] by day, newest day first and items without a date last; items keep their order
 * within a day. Labels: "Heute", "Gestern", the weekday within the last week, else the date.
 */
fun <T> manaDateSections(items: List<T>, today: LocalDate, dateOf: (T) -> LocalDate?): List<ManaDateSection<T>> {
    val byDate = items.groupBy(dateOf)
    val dated = byDate.keys.filterNotNull().sortedDescending().map { d ->
        ManaDateSection(d.toString(), ManaDate.dayLabel(d, today), byDate.getValue(d))
    }
    val undated = byDate[null]?.let { listOf(ManaDateSection("unknown", "Ohne Datum", it)) }.orEmpty()
    return dated + undated
}

object ManaDate {
    private val weekdays = listOf("Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag")
    private val months = listOf(
        "Januar", "Februar", "März", "April", "Mai", "Juni",
        "Juli", "August", "September", "Oktober", "November", "Dezember",
    )

    private val zone get() = TimeZone.currentSystemDefault()
    private fun today() = Clock.System.now().toLocalDateTime(zone).date

    /**
     * Local date-time of an ISO timestamp: an instant ("…Z", "…+02:00") is moved into the system
     * zone, a bare date-time or date is taken as local. Null when unparseable.
     */
    private fun parseDateTimeOrNull(iso: String): LocalDateTime? {
        val s = iso.trim().replace(' ', 'T')
        runCatching { return Instant.parse(s).toLocalDateTime(zone) }
        runCatching { return LocalDateTime.parse(s) }
        runCatching { return LocalDateTime(LocalDate.parse(s.take(10)), LocalTime(0, 0)) }
        return null
    }

    fun parseDateOrNull(iso: String): LocalDate? = parseDateTimeOrNull(iso)?.date

    /** "Heute", "Gestern", a weekday for the five days before, else "15. Januar" (plus the year if not this year). */
    fun dayLabel(date: LocalDate, today: LocalDate = today()): String {
        val ago = date.daysUntil(today)
        return when {
            ago == 0 -> "Heute"
            ago == 1 -> "Gestern"
            ago in 2..6 -> weekdays[date.dayOfWeek.isoDayNumber - 1]
            date.year == today.year -> "${date.dayOfMonth}. ${months[date.monthNumber - 1]}"
            else -> "${date.dayOfMonth}. ${months[date.monthNumber - 1]} ${date.year}"
        }
    }

    /** "gerade eben", "vor 5 Min.", "vor 3 Std.", else "Gestern, 14:05" / "15. Januar, 14:05"; "" when unparseable. */
    fun relativeTimestamp(iso: String): String {
        val s = iso.trim().replace(' ', 'T')
        runCatching { Instant.parse(s) }.getOrNull()?.let { instant ->
            val minutes = (Clock.System.now() - instant).inWholeMinutes
            when {
                minutes < 0L -> {}
                minutes == 0L -> return "gerade eben"
                minutes < 60L -> return "vor $minutes Min."
                minutes < 6 * 60L -> return "vor ${minutes / 60} Std."
            }
        }
        val dt = parseDateTimeOrNull(iso) ?: return ""
        return "${dayLabel(dt.date)}, ${clock(dt)}"
    }

    /** Time of day "14:05" for today, otherwise with the date: "15.01. 14:05" / "15.01.2024 14:05"; "" when unparseable. */
    fun footerTime(iso: String): String {
        val dt = parseDateTimeOrNull(iso) ?: return ""
        val today = today()
        val d = dt.date
        val day = "${d.dayOfMonth.pad()}.${d.monthNumber.pad()}."
        return when {
            d == today -> clock(dt)
            d.year == today.year -> "$day ${clock(dt)}"
            else -> "$day${d.year} ${clock(dt)}"
        }
    }

    /** "0:42", "12:05", "1:02:05". Negative values count as 0. */
    fun duration(sec: Int): String {
        val t = sec.coerceAtLeast(0)
        val h = t / 3600
        val m = t % 3600 / 60
        val s = t % 60
        return if (h > 0) "$h:${m.pad()}:${s.pad()}" else "$m:${s.pad()}"
    }

    private fun clock(dt: LocalDateTime) = "${dt.hour.pad()}:${dt.minute.pad()}"

    private fun Int.pad() = toString().padStart(2, '0')
}
