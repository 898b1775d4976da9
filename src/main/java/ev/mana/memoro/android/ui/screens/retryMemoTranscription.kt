/*
 * Asks the repository to retry transcription of the memo with this id.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.di.AppContainer

internal suspend fun retryMemoTranscription(container: AppContainer, id: String) {
    container.repo.retryTranscription(id)
}
