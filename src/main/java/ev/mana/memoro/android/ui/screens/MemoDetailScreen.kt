/*
 * Shows one memo and runs every action on it: playback, transcript, upload and retry, appending a
 * recording, AI actions, tags, speakers and memories. The memo itself is read from the
 * repository's `memos` flow, and playback and recording state come from the container's player and
 * recorder flows. Memories and speakers are kept in local state that a keyed effect reloads, and
 * each mutation reloads them again. A single `dialog` value picks which dialog is drawn after the
 * main column, and each dialog calls the repository and then refreshes the list it changed.
 * Upload, retry and append run in the app-wide `container.scope`; the other actions run in the
 * screen's scope and are cancelled when the screen leaves.
 */
package ev.mana.memoro.android.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.data.AskResult
import ev.mana.memoro.android.data.LocalMemoryEntity
import ev.mana.memoro.android.data.RecStatus
import ev.mana.memoro.android.data.ServerMemory
import ev.mana.memoro.android.data.SpeakerInfo
import ev.mana.memoro.android.di.AppContainer
import ev.mana.ui.ManaTopBar
import java.io.File
import kotlinx.coroutines.launch

/** Reloads the memo's server memories and its local template memories. */
internal suspend fun reloadMemories(
    container: AppContainer,
    id: String,
    memories: MutableState<List<ServerMemory>>,
    localMems: MutableState<List<LocalMemoryEntity>>,
) {
    // Loads the server memories first and the local ones second, assigning each list as soon as it
    // is fetched, so for a moment the server list can be new while the local list is still old.
    memories.value = container.repo.loadMemories(id)
    localMems.value = container.repo.localMemories(id)
}

/** The dialog the detail screen shows, at most one at a time. */
private sealed interface DetailDialog {
    data object Rename : DetailDialog
    data object Delete : DetailDialog
    data object Ask : DetailDialog
    data object FindReplace : DetailDialog
    data object Blueprints : DetailDialog
    data object Recipes : DetailDialog
    data object AddTag : DetailDialog
    /**
     * Carries the speaker that will be merged away, so the dialog knows its source without extra
     * state.
     */
    data class Merge(val from: SpeakerInfo) : DetailDialog
    /**
     * Holds the memory being edited, which is later passed to editMemoryAndReload along with the
     * new title and content.
     */
    data class EditMemory(val mem: ServerMemory) : DetailDialog
}

/**
 * These are the playback rates offered as chips. A chip shows as selected only when the player's
 * speed exactly equals one of these values.
 */
private val SPEEDS = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Removes a trailing ".0" and uses a decimal comma, so 0.75f becomes "0,75×", 1f becomes "1×" and
 * 2f becomes "2×".
 */
private fun speedLabel(s: Float) = s.toString().removeSuffix(".0").replace('.', ',') + "×"

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

/** One memo: playback, transcript, AI actions, tags, speakers and memories. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MemoDetailScreen(memoId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the application container is looked up only once per composition.
    val container = remember { (context.applicationContext as MemoroApp).container }
    val repo = container.repo
    val scope = rememberCoroutineScope()

    // Null until the first emission, so "not found" is only shown once the list is known.
    val memos by repo.memos.collectAsState(initial = null)
    // This is null before the first emission and also when the id is not in the list; the check at
    // the top of the column tells these two cases apart.
    val m = memos?.firstOrNull { it.id == memoId }
    val playback by container.player.state.collectAsState()
    val rec by container.recorder.state.collectAsState()

    // Kept as a MutableState, not a delegated var, because helpers such as uploadMemoNow receive
    // it and write their status message into it.
    val transcriptMsg = remember { mutableStateOf<String?>(null) }
    val memories = remember { mutableStateOf<List<ServerMemory>>(emptyList()) }
    val localMems = remember { mutableStateOf<List<LocalMemoryEntity>>(emptyList()) }
    var speakers by remember { mutableStateOf<List<SpeakerInfo>>(emptyList()) }
    // Maps each speaker sid to its editable label. Edits stay only in this map until "Speichern"
    // sends them.
    val speakerLabels = remember { mutableStateMapOf<String, String>() }
    var answer by remember { mutableStateOf<String?>(null) }
    var dialog by remember { mutableStateOf<DetailDialog?>(null) }
    // Shared by runAi and the append flow. It disables translate and "Aufnahme anhängen" while
    // either one is running.
    var busy by remember { mutableStateOf(false) }
    // Resolved once per screen, so a second tap on the same (remote) audio pauses instead of restarting.
    var audioPath by remember { mutableStateOf<String?>(null) }
    // Non-null only while the slider is being dragged, so the thumb follows the finger instead of
    // the player's position.
    var seekMs by remember { mutableStateOf<Float?>(null) }
    // True while this screen's own recording runs. It switches the button to "stop", and it
    // decides whether onDispose discards the recording.
    var appending by remember { mutableStateOf(false) }

    // Replaces every label in the map with the server's labels, so any unsaved edit in the speaker
    // fields is lost on reload.
    suspend fun reloadSpeakers() {
        speakers = repo.speakers(memoId)
        speakerLabels.clear()
        speakers.forEach { speakerLabels[it.sid] = it.label }
    }

    // Reloads when the memo gets its server id or its status changes (upload, transcription done).
    LaunchedEffect(memoId, m?.serverId, m?.status) {
        // The detail is refreshed before the reloads so that both lists read the updated memo. A
        // change in any key cancels a run still in progress and starts a new one.
        repo.refreshDetail(memoId)
        reloadMemories(container, memoId, memories, localMems)
        reloadSpeakers()
    }
    // A recording for this memo does not outlive the screen.
    DisposableEffect(Unit) { onDispose { if (appending) container.recorder.discard() } }

    fun startAppend() {
        // The flag is set only when start reports success; otherwise a message is shown and the
        // button stays "append".
        if (container.recorder.start()) appending = true
        else transcriptMsg.value = "Aufnahme konnte nicht gestartet werden."
    }
    // Requests the microphone permission and, when it is granted, starts recording right away, so
    // the user does not have to tap again.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startAppend() else transcriptMsg.value = "Kein Zugriff auf das Mikrofon."
    }
    // Every outcome sets transcriptMsg from askError, replacing any earlier message. The answer
    // card changes only on Ok.
    fun runAi(block: suspend () -> AskResult) {
        scope.launch {
            busy = true
            val r = block()
            if (r is AskResult.Ok) answer = r.answer
            transcriptMsg.value = askError(r)
            busy = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = m?.displayTitle ?: "Memo", onBack = onBack)
        if (m == null) {
            // While the list is still null, nothing is drawn below the top bar.
            if (memos != null) Text("Memo nicht gefunden.", Modifier.padding(16.dp))
        } else LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${statusLabel(m.status)} · ${formatMemoTimestamp(m.createdAtIso)}",
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Passes the memo snapshot from this composition, so togglePinned sees the pin
                    // state that is currently displayed.
                    IconButton(onClick = { scope.launch { togglePinned(container, memoId, m) } }) {
                        Icon(
                            if (m.isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                            contentDescription = if (m.isPinned) "Lösen" else "Anpinnen",
                        )
                    }
                    IconButton(onClick = { dialog = DetailDialog.Rename }) { Icon(Icons.Filled.Edit, "Umbenennen") }
                    IconButton(onClick = { dialog = DetailDialog.Delete }) { Icon(Icons.Filled.Delete, "Löschen") }
                }
            }

            // The player is shown only when there is audio somewhere, either a local file or a
            // server copy.
            if (m.localPath != null || m.serverId != null) item {
                // Position and duration are taken from the player only when it holds this screen's
                // resolved path; playback of another memo shows here as 0.
                val current = audioPath != null && playback.path == audioPath
                val dur = if (current) playback.durationMs else 0
                // During a drag the dragged value wins. Otherwise the player's position is used,
                // or 0 when the player is not on this audio.
                val pos = seekMs ?: (if (current) playback.positionMs.toFloat() else 0f)
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            scope.launch {
                                val p = audioPath
                                    ?: (m.localPath?.takeIf { File(it).exists() } ?: repo.audioUrl(memoId)).also { audioPath = it }
                                if (p == null) transcriptMsg.value = "Audio nicht verfügbar."
                                else container.player.toggle(p, m.displayTitle)
                            }
                        }) {
                            val playing = current && playback.isPlaying
                            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null)
                            Text(if (playing) "Pause" else "Abspielen")
                        }
                        // Positions are in milliseconds, so a position of 65400f shows as 65
                        // seconds. The stored durationSec is used until the player reports a
                        // duration.
                        Text(
                            "${formatMemoDuration(pos.toInt() / 1000)} / " +
                                formatMemoDuration(if (dur > 0) dur / 1000 else m.durationSec),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // When the duration is 0, the range is clamped to 0..1 and the slider is
                    // disabled, so the range is never empty. A seek is sent only once the drag
                    // ends, and then seekMs is cleared.
                    Slider(
                        value = pos.coerceIn(0f, dur.coerceAtLeast(1).toFloat()),
                        onValueChange = { seekMs = it },
                        onValueChangeFinished = {
                            seekMs?.let { container.player.seekTo(it.toInt()) }
                            seekMs = null
                        },
                        valueRange = 0f..dur.coerceAtLeast(1).toFloat(),
                        enabled = dur > 0,
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Position" },
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        SPEEDS.forEach { s ->
                            FilterChip(
                                selected = playback.speed == s,
                                onClick = { container.player.setSpeed(s) },
                                label = { Text(speedLabel(s)) },
                            )
                        }
                    }
                }
            }

            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Upload, retry and append wait for the transcription: in the app's scope, so leaving the screen
                    // does not cancel them half-way (a memo left "uploading" is never retried). Only a "local" or
                    // "error" memo can be uploaded (tryUpload skips the others).
                    if (m.serverId == null && m.localPath != null && (m.status == "local" || m.status == "error")) {
                        Button(onClick = { container.scope.launch { uploadMemoNow(container, memoId, transcriptMsg) } }) { UploadButtonText() }
                    }
                    // Retry depends only on the "error" status, whether or not the memo has a
                    // server id.
                    if (m.status == "error") {
                        OutlinedButton(onClick = { container.scope.launch { retryMemoTranscription(container, memoId) } }) {
                            Text("Transkription wiederholen")
                        }
                    }
                    if (m.serverId != null) {
                        OutlinedButton(onClick = { scope.launch { repo.retryHeadline(memoId) } }) { Text("Titel neu erzeugen") }
                        if (!appending) {
                            // Disabled while an AI action or append is running, or while the
                            // recorder is not idle, so two recordings cannot overlap.
                            OutlinedButton(enabled = !busy && rec.status == RecStatus.IDLE, onClick = {
                                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED
                                if (granted) startAppend() else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }) { Text("Aufnahme anhängen") }
                        } else {
                            // `appending` is cleared before stop, so leaving the screen afterwards
                            // does not discard audio that has already been handed on. A null
                            // result from stop only shows "Keine Aufnahme."
                            Button(onClick = {
                                appending = false
                                val audio = container.recorder.stop()
                                if (audio == null) transcriptMsg.value = "Keine Aufnahme."
                                else container.scope.launch {
                                    busy = true
                                    // Runs in the app scope, so the upload and transcription of
                                    // the appended audio go on after the screen is left.
                                    val r = repo.appendRecording(memoId, audio.file, audio.durationSec)
                                    transcriptMsg.value = askError(r) ?: "Aufnahme angehängt."
                                    busy = false
                                }
                            }) { Text("Aufnahme beenden (${formatMemoDuration(rec.elapsedSec)})") }
                        }
                    }
                }
            }

            // This row exists only while there is a message, and every action that sets a new
            // message replaces it.
            transcriptMsg.value?.let { msg -> item { Text(msg, style = MaterialTheme.typography.bodySmall) } }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    m.headline?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                    // A blank transcript counts the same as a missing one.
                    Text(m.transcript?.takeIf { it.isNotBlank() } ?: "Noch kein Transkript.", style = MaterialTheme.typography.bodyMedium)
                }
            }

            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { dialog = DetailDialog.Ask }) { QuestionsButtonText() }
                    // The translation comes back through runAi and shows in the answer card. The
                    // other buttons only open their dialogs.
                    OutlinedButton(enabled = !busy, onClick = { runAi { repo.translate(memoId, "Englische") } }) { TranslateButtonText() }
                    OutlinedButton(onClick = { dialog = DetailDialog.FindReplace }) { Text("Suchen & Ersetzen") }
                    OutlinedButton(onClick = { dialog = DetailDialog.Blueprints }) { Text("Blueprints") }
                    OutlinedButton(onClick = { dialog = DetailDialog.Recipes }) { Text("Rezepte") }
                }
            }

            // Holds the latest answer from either translate or ask, and stays until one of them
            // replaces it.
            answer?.let { a ->
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            SectionLabel("Antwort")
                            Text(a, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }

            // Tags exist only for a memo that is on the server.
            if (m.serverId != null) item {
                Column {
                    SectionLabel("Tags")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The chips are read from m.tags, so a removed tag disappears only when
                        // the memos flow emits the updated memo.
                        m.tags.forEach { tag ->
                            InputChip(
                                selected = false,
                                onClick = { scope.launch { repo.removeTag(memoId, tag.id) } },
                                label = { Text(tag.name) },
                                trailingIcon = { Icon(Icons.Filled.Close, "${tag.name} entfernen") },
                            )
                        }
                    }
                    TextButton(onClick = { dialog = DetailDialog.AddTag }) { Text("Tag hinzufügen") }
                }
            }

            if (speakers.isNotEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SectionLabel("Sprecher")
                    speakers.forEach { s ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A speaker with no entry in the map shows an empty field.
                            OutlinedTextField(
                                value = speakerLabels[s.sid].orEmpty(),
                                onValueChange = { speakerLabels[s.sid] = it },
                                label = { Text(s.sid) },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(onClick = { dialog = DetailDialog.Merge(s) }) { Text("Zusammenführen") }
                        }
                    }
                    Button(onClick = {
                        scope.launch {
                            // Sends a snapshot of all labels, then refreshes and reloads, which
                            // overwrites the map with what the server stored.
                            repo.setSpeakerLabels(memoId, speakerLabels.toMap())
                            repo.refreshDetail(memoId)
                            reloadSpeakers()
                        }
                    }) { Text("Speichern") }
                }
            }

            // The header is shown when either list has entries.
            if (memories.value.isNotEmpty() || localMems.value.isNotEmpty()) item { SectionLabel("Memories") }
            // The "s:" and "l:" prefixes keep server and local ids from colliding, because
            // LazyColumn rejects duplicate keys.
            items(memories.value, key = { "s:" + it.id }) { mem ->
                MemoryCard(mem.title.orEmpty(), mem.content.orEmpty()) {
                    TextButton(onClick = { dialog = DetailDialog.EditMemory(mem) }) { Text("Bearbeiten") }
                    TextButton(onClick = {
                        scope.launch {
                            // After a delete, both lists are reloaded, not just the one that
                            // changed.
                            repo.deleteMemory(memoId, mem.id)
                            reloadMemories(container, memoId, memories, localMems)
                        }
                    }) { Text("Entfernen") }
                }
            }
            items(localMems.value, key = { "l:" + it.id }) { lm ->
                MemoryCard(lm.title, lm.content) {
                    TextButton(onClick = {
                        scope.launch {
                            repo.deleteLocalMemory(lm.id)
                            reloadMemories(container, memoId, memories, localMems)
                        }
                    }) { Text("Entfernen") }
                }
            }
        }
    }

    // Dialogs are drawn only while the memo exists, so a memo that disappears also closes any open
    // dialog.
    val memo = m ?: return
    when (val d = dialog) {
        null -> {}
        // The dialog closes immediately; the rename finishes in the background, and the title
        // updates through the memos flow.
        DetailDialog.Rename -> RenameDialog(
            currentTitle = memo.displayTitle,
            onDismiss = { dialog = null },
            onConfirm = { name ->
                scope.launch { repo.rename(memoId, name) }
                dialog = null
            },
        )
        // The dialog is closed before deleteMemoAndBack runs, which is given onBack.
        DetailDialog.Delete -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("Memo löschen?") },
            text = { Text("Das Memo wird aus Offline-Speicher, Library und Supabase entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    dialog = null
                    scope.launch { deleteMemoAndBack(container, memoId, onBack) }
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Abbrechen") } },
        )
        // Sets the answer card on Ok and still returns the result, so the dialog can show its own
        // outcome.
        DetailDialog.Ask -> AskDialog(
            scope,
            onAsk = { q -> repo.ask(memoId, q).also { if (it is AskResult.Ok) answer = it.answer } },
            onDismiss = { dialog = null },
        )
        // A null count means the call failed; otherwise the message gives the number of
        // replacements, for example "3 Stellen ersetzt."
        DetailDialog.FindReplace -> FindReplaceDialog(
            scope,
            onApply = { find, replace, caseSensitive ->
                val n = repo.findReplace(memoId, find, replace, caseSensitive)
                transcriptMsg.value = if (n == null) "Ersetzen fehlgeschlagen." else "$n Stellen ersetzt."
            },
            onDismiss = { dialog = null },
        )
        DetailDialog.Blueprints -> BlueprintDialog(
            scope,
            load = { repo.blueprints() },
            // The result is a new memory of the memo (the client's Ok carries no text), so the list reloads.
            onApply = { bpId -> repo.applyBlueprint(memoId, bpId).also { if (it is AskResult.Ok) reloadMemories(container, memoId, memories, localMems) } },
            onDismiss = { dialog = null },
        )
        DetailDialog.Recipes -> RecipeDialog(
            scope,
            load = { repo.recipes() },
            onRun = { rId -> repo.runRecipe(memoId, rId).also { if (it is AskResult.Ok) reloadMemories(container, memoId, memories, localMems) } },
            onDismiss = { dialog = null },
        )
        // Passes the memo's current tags, so the dialog knows which tags are already attached.
        DetailDialog.AddTag -> AddTagDialog(
            scope,
            present = memo.tags,
            load = { repo.allTags() },
            onAdd = { repo.addTag(memoId, it) },
            onCreate = { repo.createAndAddTag(memoId, it) },
            onDismiss = { dialog = null },
        )
        is DetailDialog.Merge -> MergeSpeakerDialog(
            from = d.from,
            others = speakers.filter { it.sid != d.from.sid },
            onMerge = { to ->
                dialog = null
                scope.launch {
                    // Merges only the one source speaker into `to`, then refreshes and reloads the
                    // speakers, which also resets unsaved label edits.
                    repo.mergeSpeakers(memoId, listOf(d.from.sid), to)
                    repo.refreshDetail(memoId)
                    reloadSpeakers()
                }
            },
            onDismiss = { dialog = null },
        )
        is DetailDialog.EditMemory -> EditMemoryDialog(
            mem = d.mem,
            onSave = { title, content ->
                dialog = null
                scope.launch { editMemoryAndReload(container, memoId, d.mem, title, content, memories, localMems) }
            },
            onDismiss = { dialog = null },
        )
    }
}

@Composable
private fun MemoryCard(title: String, content: String, actions: @Composable () -> Unit) {
    // A blank title is hidden, the content is always shown, and the caller's action buttons sit in
    // one row underneath.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (title.isNotBlank()) Text(title, style = MaterialTheme.typography.titleSmall)
            Text(content, style = MaterialTheme.typography.bodySmall)
            Row { actions() }
        }
    }
}
