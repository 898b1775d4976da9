/*
 * Deletes the memo by id through the repository, then runs the back callback.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.di.AppContainer

internal suspend fun deleteMemoAndBack(container: AppContainer, id: String, onBack: () -> Unit) {
    container.repo.delete(id)
    onBack()
}
