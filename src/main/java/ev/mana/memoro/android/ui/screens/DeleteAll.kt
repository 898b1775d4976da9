/*
 * Suspends while deleting each given memo id through the repository, in list order.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.di.AppContainer

internal suspend fun deleteAll(ids: List<String>, container: AppContainer) {
    ids.forEach { container.repo.delete(it) }
}
