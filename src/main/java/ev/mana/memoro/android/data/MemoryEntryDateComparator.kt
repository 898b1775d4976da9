package ev.mana.memoro.android.data

/** Newest first by memo date. */
internal class MemoryEntryDateComparator : Comparator<MemoryEntry> {
    /**
     * Arguments are swapped so later ISO strings sort first; this relies on one shared ISO format.
     */
    override fun compare(
        o1: MemoryEntry,
        o2: MemoryEntry,
    ): Int = compareValues(o2.memoDateIso, o1.memoDateIso)
}
