/*
 * Groups memos into dated sections and formats memo times and durations, delegating each task to
 * the ManaDate helpers.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.core.time.ManaDate
import ev.mana.core.time.manaDateSections
import ev.mana.memoro.android.data.MemoEntity

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Today defaults to the device's current local date; passing it explicitly gives repeatable
 * sections. Each memo is dated by parsing createdAtIso, and each section keeps its key, label and
 * items.
 */
fun memoDateSections(
    memos: List<MemoEntity>,
    today: LocalDate = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date,
): List<MemoSection> =
  manaDateSections(memos, today) { memo -> ManaDate.parseDateOrNull(memo.createdAtIso) }
      .map { section -> MemoSection(section.key, section.label, section.items) }

fun formatMemoTimestamp(iso: String): String = ManaDate.relativeTimestamp(iso)

fun formatMemoFooterTime(iso: String): String = ManaDate.footerTime(iso)

fun formatMemoDuration(seconds: Int): String = ManaDate.duration(seconds)
