/*
 * Sorts MemoEntity newest first by comparing createdAtIso strings with arguments swapped.
 */
package ev.mana.memoro.android.data

/** Newest first by creation date. */
private class MemoEntityCreatedAtComparator : Comparator<MemoEntity> {
    override fun compare(
        o1: MemoEntity,
        o2: MemoEntity,
    ): Int = compareValues(o2.createdAtIso, o1.createdAtIso)
}
