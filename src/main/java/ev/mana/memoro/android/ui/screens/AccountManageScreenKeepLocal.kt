/*
 * Keeps guest data on the device: the repository is told to keep it local, then the migration
 * prompt is recorded as shown.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.di.AppContainer

internal suspend fun accountManageScreenKeepLocal(
    container: AppContainer,
    migrationCount: MutableState<Int>,
    message: MutableState<String?>,
) {
    container.repo.keepLocal()
    container.settings.setGuestMigrationShown()
    // Resets the caller's pending count to zero once the choice is made.
    migrationCount.value = 0
    message.value = "Lokal behalten."
}
