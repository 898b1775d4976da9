/*
 * Deletes a memo through the container's repository, using only the memo's id.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity
import ev.mana.memoro.android.di.AppContainer

internal suspend fun deleteMemo(container: AppContainer, m: MemoEntity) {
    container.repo.delete(m.id)
}
