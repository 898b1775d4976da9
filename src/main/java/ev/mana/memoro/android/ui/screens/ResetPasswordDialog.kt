/*
 * Lets the user set a new password with a reset token. The dialog moves from input to busy while
 * the request runs, and then either to done or back to input with an error. The same state flags
 * drive the field, the buttons and the text, so after success only a confirmation and an OK button
 * remain.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthException
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Setzt über den Token aus dem Reset-Link ein neues Passwort. Nach Erfolg bleibt nur die
 * Bestätigung mit "OK" zum Schließen.
 */
@Composable
fun ResetPasswordDialog(token: String, auth: AuthClient, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Tapping outside still calls onDismiss at any time, even while a request is running.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Neues Passwort") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // After success the field is replaced by the confirmation. The error line stays
                // empty then, because it was cleared when the request started.
                if (done) {
                    Text("Passwort geändert.")
                } else {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Passwort (mind. 6 Zeichen)") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            if (done) {
                TextButton(onClick = onDismiss) { Text("OK") }
            } else {
                TextButton(
                    onClick = {
                        scope.launch {
                            busy = true
                            // The old error is cleared before each attempt, so a retry does not
                            // show a stale message.
                            error = null
                            try {
                                auth.confirmPasswordReset(token, password)
                                done = true
                            } catch (e: AuthException) {
                                // The auth error's own message is shown as it is. A network
                                // failure gets the fixed text below instead.
                                error = e.message
                            } catch (e: IOException) {
                                error = "Server nicht erreichbar."
                            } finally {
                                // The busy flag is reset after success or failure, so the button
                                // becomes usable again after an error.
                                busy = false
                            }
                        }
                    },
                    enabled = password.length >= 6 && !busy,
                ) { Text("Speichern") }
            }
        },
        dismissButton = {
            if (!done) TextButton(onClick = onDismiss) { Text("Abbrechen") }
        },
    )
}
