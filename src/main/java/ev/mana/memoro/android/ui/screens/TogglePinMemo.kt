/*
 * Toggles a memo's pin by sending the negation of its current isPinned flag.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity
import ev.mana.memoro.android.di.AppContainer

internal suspend fun togglePinMemo(container: AppContainer, m: MemoEntity) {
    container.repo.setPinned(m.id, !m.isPinned)
}
