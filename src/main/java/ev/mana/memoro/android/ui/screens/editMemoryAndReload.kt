/*
 * Sends an edit for one server memory of a memo, then refreshes both memory lists.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.data.LocalMemoryEntity
import ev.mana.memoro.android.data.ServerMemory
import ev.mana.memoro.android.di.AppContainer

internal suspend fun editMemoryAndReload(
    container: AppContainer,
    id: String,
    mem: ServerMemory,
    title: String,
    content: String,
    memories: MutableState<List<ServerMemory>>,
    localMems: MutableState<List<LocalMemoryEntity>>,
) {
    container.repo.editMemory(id, mem.id, title, content)
    // The reload starts only after editMemory returns, and if editMemory throws, the lists are
    // left untouched.
    reloadMemories(container, id, memories, localMems)
}
