package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState

/** In selection mode a tap toggles [id]; otherwise it opens the memo. */
internal fun rowClick(
    onOpen: (String) -> Unit,
    selectionActive: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    id: String,
) {
    if (selectionActive.value) toggleSelected(selectionActive, selectedIds, id) else onOpen(id)
}

/** A long press toggles [id] in selection mode; otherwise it starts selection with [id]. */
internal fun rowLong(selectionActive: MutableState<Boolean>, selectedIds: MutableState<Set<String>>, id: String) {
    if (selectionActive.value) {
        toggleSelected(selectionActive, selectedIds, id)
    } else {
        selectionActive.value = true
        selectedIds.value = setOf(id)
    }
}

// Removing the last selected id also leaves selection mode.
private fun toggleSelected(selectionActive: MutableState<Boolean>, selectedIds: MutableState<Set<String>>, id: String) {
    selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
    if (selectedIds.value.isEmpty()) selectionActive.value = false
}
