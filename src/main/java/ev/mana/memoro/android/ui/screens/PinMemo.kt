package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity
import ev.mana.memoro.android.di.AppContainer

internal suspend fun togglePinMemo(container: AppContainer, m: MemoEntity) {
    // Toggles from m's snapshot, so a stale m can re-apply the stored state.
    container.repo.setPinned(m.id, !m.isPinned)
}
