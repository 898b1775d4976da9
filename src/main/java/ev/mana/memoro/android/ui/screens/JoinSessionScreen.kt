package ev.mana.memoro.android.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.data.AudioRecorder
import ev.mana.memoro.android.data.JoinInfoResponse
import ev.mana.memoro.android.data.RecStatus
import ev.mana.ui.ManaTopBar
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Teilnahme an einer Gruppensitzung per Einladungs-Token: Vorschau und Zustimmung, Lobby, Aufnahme
 * solange der Host aufnimmt, danach Upload der eigenen Spur.
 */
@Composable
fun JoinSessionScreen(token: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val container = remember { (context.applicationContext as MemoroApp).container }
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf<JoinPhase>(JoinPhase.Loading) }
    var sessionId by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(token) {
        phase = try {
            val info = container.groupSessions.joinInfo(token)
            when {
                info.success -> JoinPhase.Consent(info)
                info.error == "not_found" -> JoinPhase.Failed("Sitzung nicht gefunden.")
                else -> JoinPhase.Failed(info.error ?: "Sitzung konnte nicht geladen werden.")
            }
        } catch (e: Exception) {
            JoinPhase.Failed(e.message ?: "Sitzung konnte nicht geladen werden.")
        }
    }

    // Polls every 2 s from joining until the host stops; failed polls are retried.
    LaunchedEffect(sessionId) {
        val sid = sessionId ?: return@LaunchedEffect
        var startedAt = ""
        while (true) {
            val r = runCatching { container.groupSessions.poll(sid) }.getOrNull()
            val state = r?.session?.state
            if (r != null && r.success) {
                if (state == "stopped" || state == "done") break
                if (state == "recording" && phase is JoinPhase.Lobby) {
                    if (!container.recorder.start()) {
                        phase = JoinPhase.Failed("Die Aufnahme konnte nicht gestartet werden.")
                        return@LaunchedEffect
                    }
                    startedAt = Instant.now().toString()
                    phase = JoinPhase.Recording
                } else if (phase is JoinPhase.Lobby) {
                    phase = JoinPhase.Lobby(r.tracks)
                }
            }
            delay(2_000)
        }
        // Stopped before this device recorded: nothing to upload.
        if (phase != JoinPhase.Recording) {
            phase = JoinPhase.Done
            return@LaunchedEffect
        }
        phase = JoinPhase.Processing
        // stop() runs before the next recomposition, so the discard effect of the Recording phase
        // finds the recorder idle.
        val audio = container.recorder.stop()
        if (audio == null) {
            phase = JoinPhase.Failed("Keine Aufnahme vorhanden.")
            return@LaunchedEffect
        }
        phase = JoinPhase.Uploading
        phase = try {
            container.groupSessions.uploadTrack(sid, audio.file, audio.durationSec, startedAt)
            JoinPhase.Done
        } catch (e: Exception) {
            JoinPhase.Failed(e.message ?: "Hochladen fehlgeschlagen.")
        }
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Gruppensitzung", onBack = onBack)
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (val p = phase) {
                JoinPhase.Loading -> CircularProgressIndicator()
                is JoinPhase.Failed -> Text(p.message, color = MaterialTheme.colorScheme.error)
                is JoinPhase.Consent -> JoinConsent(
                    info = p.info,
                    onJoin = {
                        // The session records through the microphone; ask for it now if it isn't granted.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED
                        ) micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        phase = JoinPhase.Loading
                        scope.launch {
                            phase = try {
                                val r = container.groupSessions.join(token, deviceLabel = Build.MODEL)
                                val session = r.session
                                if (r.success && session != null) {
                                    sessionId = session.id
                                    JoinPhase.Lobby(emptyList())
                                } else {
                                    JoinPhase.Failed(r.error ?: "Beitritt fehlgeschlagen.")
                                }
                            } catch (e: Exception) {
                                JoinPhase.Failed(e.message ?: "Beitritt fehlgeschlagen.")
                            }
                        }
                    },
                    onCancel = onBack,
                )
                is JoinPhase.Lobby -> {
                    Text("Warte auf den Start der Aufnahme …", style = MaterialTheme.typography.bodyLarge)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(p.tracks) { t -> Text(t.displayName, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
                JoinPhase.Recording -> JoinRecording(container.recorder)
                JoinPhase.Processing -> Text("Aufnahme wird abgeschlossen …")
                JoinPhase.Uploading -> Text("Wird hochgeladen …")
                JoinPhase.Done -> {
                    Text("Fertig", style = MaterialTheme.typography.titleLarge)
                    Button(onClick = onBack) { Text("Zurück") }
                }
            }
        }
    }
}

@Composable
private fun JoinConsent(info: JoinInfoResponse, onJoin: () -> Unit, onCancel: () -> Unit) {
    Text(info.spaceName ?: "Gruppensitzung", style = MaterialTheme.typography.titleLarge)
    info.hostName?.let { Text("Gastgeber: $it") }
    info.roomLabel?.let { Text("Raum: $it") }
    Text("Teilnehmer: ${info.participantCount}")
    Text(
        "Mit „Beitreten“ stimmst du zu, dass dieses Gerät während der Sitzung über das Mikrofon " +
            "aufnimmt und die Aufnahme danach an die Sitzung hochlädt.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onJoin) { Text("Beitreten") }
        TextButton(onClick = onCancel) { Text("Abbrechen") }
    }
}

/** Keeps the screen on while recording; leaving the phase any other way than stop() discards the recording. */
@Composable
private fun JoinRecording(recorder: AudioRecorder) {
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    DisposableEffect(recorder) { RecorderDiscardDisposable(recorder) }
    val rec by recorder.state.collectAsState()
    StatusBadge(paused = rec.status == RecStatus.PAUSED)
    Text(formatElapsed(rec.elapsedSec), style = MaterialTheme.typography.displaySmall)
}
