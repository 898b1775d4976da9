/*
 * Suspends while setting each listed memo's pinned flag to target through the repository, in
 * order.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.di.AppContainer

internal suspend fun setPinnedAll(ids: List<String>, container: AppContainer, target: Boolean) {
    ids.forEach { container.repo.setPinned(it, target) }
}
