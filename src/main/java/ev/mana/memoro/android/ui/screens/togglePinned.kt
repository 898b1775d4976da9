/*
 * Flips the memo's pinned flag, deriving the new value from the passed entity.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity
import ev.mana.memoro.android.di.AppContainer

internal suspend fun togglePinned(container: AppContainer, id: String, m: MemoEntity) {
    container.repo.setPinned(id, !m.isPinned)
}
