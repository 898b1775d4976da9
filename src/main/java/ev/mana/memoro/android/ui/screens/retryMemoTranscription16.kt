package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.di.AppContainer

internal suspend fun retryMemoTranscription16(container: AppContainer, id: String) {
    // Same call as retryMemoTranscription and retryMemoTranscription17.
    container.repo.retryTranscription(id)
}
