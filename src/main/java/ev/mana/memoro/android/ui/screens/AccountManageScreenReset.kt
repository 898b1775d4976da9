/*
 * Button that starts a reset for the entered email. The work is handed to
 * accountManageScreenResetRun in a coroutine in the caller's scope, together with the shared state
 * holders it takes.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccountManageScreenReset(
    scope: CoroutineScope,
    container: AppContainer,
    resetEmail: MutableState<String>,
    resetBusy: MutableState<Boolean>,
    showReset: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Enabled only when the email is not blank and no run is busy. An email of only spaces keeps
    // it disabled, and while resetBusy is true a second tap cannot start another run.
    TextButton(
        onClick = {
            scope.launch {
                accountManageScreenResetRun(
                    container = container,
                    resetBusy = resetBusy,
                    resetEmail = resetEmail,
                    showReset = showReset,
                    message = message,
                )
            }
        },
        enabled = resetEmail.value.isNotBlank() && !resetBusy.value,
    ) {
        // The label is given resetBusy so it can follow the busy state.
        AccountManageScreenResetLabel(resetBusy = resetBusy)
    }
}
