package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.memoro.android.MemoroApp
import ev.mana.ui.ManaTopBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Freitext-Feedback an das Team; angemeldet mit dem Konto, sonst anonym. */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as MemoroApp).container }
    val scope = rememberCoroutineScope()

    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Feedback", onBack = onBack)
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; sent = false },
                label = { Text("Dein Feedback") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
            )
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        error = null
                        try {
                            container.feedback.send(text.trim())
                            text = ""
                            sent = true
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // send throws on network errors and on a non-2xx answer.
                            error = e.message ?: "Feedback konnte nicht gesendet werden."
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = text.isNotBlank() && !busy,
            ) { Text("Senden") }
            if (sent) Text("Danke für dein Feedback!", style = MaterialTheme.typography.bodyMedium)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
