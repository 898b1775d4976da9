package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthException
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.di.AppContainer
import ev.mana.ui.ManaTopBar
import kotlinx.coroutines.launch
import java.io.IOException

/** Where the reset link leads; MainActivity opens ResetPasswordDialog for it. */
private const val RESET_REDIRECT = "https://app.voicenotes.example/auth/reset"

/**
 * Anmelden, registrieren, Passwort zurücksetzen und abmelden. Nach der Anmeldung wird einmalig
 * angeboten, die nur lokal gespeicherten Memos ins Konto zu übernehmen.
 */
@Composable
fun AccountManageScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as MemoroApp).container }
    val scope = rememberCoroutineScope()
    val session by container.auth.session.collectAsState(initial = null)

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val migrationCount = remember { mutableStateOf(0) }
    val resetEmail = remember { mutableStateOf("") }
    val resetBusy = remember { mutableStateOf(false) }
    val showReset = remember { mutableStateOf(false) }

    // Runs on every sign-in; the prompt appears only until it was answered once.
    LaunchedEffect(session?.userId) {
        migrationCount.value =
            if (session != null && !container.settings.guestMigrationShown()) container.repo.localOnlyCount() else 0
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Konto", onBack = onBack)
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val current = session
            if (current != null) {
                Text("Angemeldet als", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(current.email, style = MaterialTheme.typography.titleMedium)
                OutlinedButton(
                    onClick = { scope.launch { container.auth.signOut(); message.value = null } },
                ) { Text("Abmelden") }

                if (migrationCount.value > 0) {
                    Text(
                        "${migrationCount.value} Memos liegen nur auf diesem Gerät. In dein Konto hochladen?",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row {
                        AccountManageScreenMigrate(scope, container, migrationCount, message)
                        TextButton(
                            onClick = { scope.launch { accountManageScreenKeepLocal(container, migrationCount, message) } },
                        ) { Text("Lokal behalten", style = MaterialTheme.typography.labelLarge) }
                    }
                }
            } else {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("E-Mail") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Passwort") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                val canSubmit = email.isNotBlank() && password.isNotEmpty() && !busy.value
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { scope.launch { runAuth(busy, message) { container.auth.signIn(email.trim(), password); password = "" } } },
                        enabled = canSubmit,
                    ) { Text("Anmelden") }
                    OutlinedButton(
                        onClick = { scope.launch { runAuth(busy, message) { container.auth.register(email.trim(), password); password = "" } } },
                        enabled = canSubmit,
                    ) { Text("Registrieren") }
                }
                TextButton(
                    onClick = {
                        if (resetEmail.value.isBlank()) resetEmail.value = email
                        showReset.value = !showReset.value
                    },
                ) { Text("Passwort vergessen?") }
                if (showReset.value) {
                    OutlinedTextField(
                        value = resetEmail.value,
                        onValueChange = { resetEmail.value = it },
                        label = { Text("E-Mail für den Link") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    AccountManageScreenReset(scope, container, resetEmail, resetBusy, showReset, message)
                }
            }
            message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/** Runs a sign-in or registration; a refusal shows the server's text, a network failure a short note. */
private suspend fun runAuth(busy: MutableState<Boolean>, message: MutableState<String?>, action: suspend () -> Unit) {
    busy.value = true
    try {
        action()
        message.value = null
    } catch (e: AuthException) {
        message.value = e.message
    } catch (e: IOException) {
        message.value = "Server nicht erreichbar."
    } finally {
        busy.value = false
    }
}

/** Requests the reset mail for the trimmed address; on success the reset part closes. */
internal suspend fun accountManageScreenResetRun(
    container: AppContainer,
    resetBusy: MutableState<Boolean>,
    resetEmail: MutableState<String>,
    showReset: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    resetBusy.value = true
    try {
        if (container.requestPasswordReset(resetEmail.value.trim(), RESET_REDIRECT)) {
            message.value = "Wir haben dir einen Link zum Zurücksetzen geschickt."
            showReset.value = false
        } else {
            message.value = "Zurücksetzen fehlgeschlagen. Bitte später erneut versuchen."
        }
    } finally {
        resetBusy.value = false
    }
}

@Composable
internal fun RowScope.AccountManageScreenResetLabel(resetBusy: MutableState<Boolean>) {
    Text(
        if (resetBusy.value) "Wird gesendet…" else "Link senden",
        style = MaterialTheme.typography.labelLarge,
    )
}
