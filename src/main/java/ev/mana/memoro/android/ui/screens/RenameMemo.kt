/*
 * Renames a memo through the container's repository by its id, passing the name unchanged.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity
import ev.mana.memoro.android.di.AppContainer

internal suspend fun renameMemo(container: AppContainer, m: MemoEntity, name: String) {
    container.repo.rename(m.id, name)
}
