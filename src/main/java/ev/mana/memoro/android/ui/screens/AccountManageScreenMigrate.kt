/*
 * Button that uploads pending guest entries to the account. On click it starts a coroutine in the
 * caller's scope. That coroutine records the migration prompt as shown, zeroes the pending count
 * and sets progress messages around the repository sync.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccountManageScreenMigrate(
    scope: CoroutineScope,
    container: AppContainer,
    migrationCount: MutableState<Int>,
    message: MutableState<String?>,
) {
    TextButton(
        onClick = {
            scope.launch {
                container.settings.setGuestMigrationShown()
                migrationCount.value = 0
                // This is set before the suspending sync, so it stays visible for as long as the
                // upload runs.
                message.value = "Lade hoch…"
                container.repo.syncPending()
                // This line runs only after syncPending returns normally. If that call throws, the
                // message stays at "Lade hoch…".
                message.value = "Hochgeladen."
            }
        },
    ) {
        Text(
            "Nach Ev migrieren",
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
