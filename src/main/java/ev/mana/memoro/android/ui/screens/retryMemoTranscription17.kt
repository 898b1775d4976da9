package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.di.AppContainer

internal suspend fun retryMemoTranscription17(container: AppContainer, id: String) {
    // Same call as retryMemoTranscription and retryMemoTranscription16.
    container.repo.retryTranscription(id)
}
