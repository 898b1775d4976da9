/*
 * Turns launch and deep-link intents into pending UI state, then draws either onboarding or the
 * main root with dialogs on top. Four Compose state fields hold a memo id, a join token, a reset
 * token and a verified flag. handleIntent fills them on first launch and from onNewIntent. Compose
 * reads them, and the consume and dismiss callbacks clear them. onSaveInstanceState copies them
 * into the bundle, and onCreate restores them after the activity is recreated.
 */
package ev.mana.memoro.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import ev.mana.memoro.android.audio.RecordingService
import ev.mana.memoro.android.ui.MemoroRoot
import ev.mana.memoro.android.ui.screens.ResetPasswordDialog
import ev.mana.memoro.android.ui.screens.MemoroOnboardingPages
import ev.mana.ui.ManaOnboarding
import ev.mana.ui.ManaThemedApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so setting it from onNewIntent recomposes MemoroRoot; onMemoConsumed clears
     * it so the memo opens only once.
     */
    private val startMemoId = mutableStateOf<String?>(null)
    /**
     * Cleared by onJoinConsumed after MemoroRoot has handled the token.
     */
    private val startJoinToken = mutableStateOf<String?>(null)
    /** A pending password-reset token from a `/auth/reset?token=…` deep link
     *  — drives the reset-password modal below. */
    private val resetPasswordToken = mutableStateOf<String?>(null)
    /** Set by a `/auth/verified` deep link; shows the confirmation dialog. */
    private val emailVerifiedConfirm = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both light and dark scrims are transparent, so content draws behind the status and
        // navigation bars in either theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
        val container = (application as MemoroApp).container
        // Runs before setContent so the first composition already sees any pending memo, join
        // token or dialog. A recreated activity (rotation) takes back only what was still pending,
        // so a consumed target or dismissed dialog does not come back.
        if (savedInstanceState == null) handleIntent(intent) else savedInstanceState.run {
            startMemoId.value = getString("startMemoId")
            startJoinToken.value = getString("startJoinToken")
            resetPasswordToken.value = getString("resetPasswordToken")
            emailVerifiedConfirm.value = getBoolean("emailVerifiedConfirm")
        }
        setContent {
            // The initial value true shows MemoroRoot until the settings flow emits, so onboarding
            // appears only once false is actually read.
            val onboardingShown by container.settings.onboardingShown.collectAsState(initial = true)
            val scope = rememberCoroutineScope()
            ManaThemedApp(themeStore = container.themeStore) {
                if (onboardingShown) {
                    MemoroRoot(
                        startMemoId = startMemoId.value,
                        onMemoConsumed = remember { { startMemoId.value = null } },
                        startJoinToken = startJoinToken.value,
                        onJoinConsumed = remember { { startJoinToken.value = null } },
                    )
                } else {
                    ManaOnboarding(
                        appName = "Memoro",
                        pages = MemoroOnboardingPages,
                        onFinished = remember(scope, container) {
                            { scope.launch { container.settings.setOnboardingShown() } }
                        },
                    )
                }
                // Shown over either branch.
                resetPasswordToken.value?.let { token ->
                    ResetPasswordDialog(
                        token = token,
                        auth = container.auth,
                        onDismiss = remember { { resetPasswordToken.value = null } },
                    )
                }
                // Dismissing and confirming both only clear the flag.
                if (emailVerifiedConfirm.value) {
                    AlertDialog(
                        onDismissRequest = remember { { emailVerifiedConfirm.value = false } },
                        confirmButton = {
                            TextButton(onClick = remember { { emailVerifiedConfirm.value = false } }) {
                                Text("Super, einloggen")
                            }
                        },
                        title = { Text("E-Mail bestätigt") },
                        text = { Text("Deine E-Mail-Adresse ist bestätigt.") },
                    )
                }
            }
        }
    }

    /**
     * Keys must match those read in onCreate; a null string is stored and comes back as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("startMemoId", startMemoId.value)
        outState.putString("startJoinToken", startJoinToken.value)
        outState.putString("resetPasswordToken", resetPasswordToken.value)
        outState.putBoolean("emailVerifiedConfirm", emailVerifiedConfirm.value)
    }

    /**
     * Runs when an existing instance receives a new intent; handleIntent overwrites only the
     * fields whose data is present, so other pending values remain.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored launch intent, so getIntent() reports the newest deep link.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Recording starts only when the extra is true and RECORD_AUDIO is already granted;
        // otherwise the request is dropped without asking for permission.
        if (intent?.getBooleanExtra(EXTRA_START_RECORDING, false) == true &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            RecordingService.start(this)
        }
        // An absent extra leaves any earlier pending memo id in place.
        intent?.getStringExtra(EXTRA_MEMO_ID)?.let { startMemoId.value = it }
        intent?.data?.let { uri ->
            // /join/<token> — the join sheet is rendered by MemoroRoot above.
            if (uri.host == "app.voicenotes.example" && uri.pathSegments.firstOrNull() == "join") {
                // For example, /join/abc gives the segments [join, abc] and the token abc; /join
                // alone or a blank second segment sets nothing.
                uri.pathSegments.getOrNull(1)?.takeIf(String::isNotBlank)?.let {
                    startJoinToken.value = it
                }
            }
            // A confirmed-email landing.
            if (uri.host == "app.voicenotes.example" && uri.path == "/auth/verified") {
                emailVerifiedConfirm.value = true
            }
            if (uri.host == "app.voicenotes.example" && uri.path == "/auth/reset") {
                // For example, /auth/reset?token=xyz sets xyz; a missing or blank token keeps the
                // previous value.
                uri.getQueryParameter("token")?.takeIf(String::isNotBlank)?.let {
                    resetPasswordToken.value = it
                }
            }
        }
    }

    companion object {
        /**
         * Extra keys read by handleIntent; intents that start this activity must use these
         * constants.
         */
        const val EXTRA_START_RECORDING = "ev.mana.memoro.START_RECORDING"
        const val EXTRA_MEMO_ID = "ev.mana.memoro.MEMO_ID"
    }
}
