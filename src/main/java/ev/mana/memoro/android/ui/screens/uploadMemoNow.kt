/*
 * Triggers an immediate upload of the memo and reports the outcome through transcriptMsg.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.memoro.android.di.AppContainer

internal suspend fun uploadMemoNow(
    container: AppContainer,
    id: String,
    transcriptMsg: MutableState<String?>,
) {
    val ok = container.repo.uploadNow(id)
    // A false result shows the sign-in hint, and a true result shows the uploading notice.
    transcriptMsg.value = if (ok) "Wird hochgeladen…" else "Erst im Konto-Tab anmelden."
}
