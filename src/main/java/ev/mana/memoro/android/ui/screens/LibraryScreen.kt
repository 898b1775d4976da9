package ev.mana.memoro.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.audio.RecordingService
import ev.mana.memoro.android.data.MemoEntity
import ev.mana.memoro.android.data.RecStatus
import ev.mana.memoro.android.i18n.MemoroStrings
import ev.mana.ui.ManaAccountAvatarButton
import ev.mana.ui.ManaScreenHeader
import kotlinx.coroutines.launch

/**
 * Any status not listed here, including an empty string, is shown as an error.
 */
fun statusLabel(s: String): String = when (s) {
    "transcribing" -> "transkribiert\u2026"
    "done" -> "fertig"
    "local" -> "lokal"
    "uploading" -> "l\u00e4dt hoch\u2026"
    else -> "Fehler"
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LibraryScreen(
    onOpen: (String) -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMemories: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on nothing, so the container is looked up once and kept across recompositions. The
    // application context must be a MemoroApp.
    val container = remember { (context.applicationContext as MemoroApp).container }
    // Scope for repository work started from taps (pinning, deleting).
    val scope = rememberCoroutineScope()
    val memos by container.repo.memos.collectAsState(initial = emptyList())
    val recording by container.recorder.state.collectAsState()

    var showDiscard by remember { mutableStateOf(false) }
    // Value reported by the recording panel; handed to the service when the recording stops.
    var expectedSpeakers by remember { mutableStateOf<Int?>(null) }
    val callbacks = rememberMemoRowCallbacks()

    // Multi-selection: a long press enters it, back or close leaves it.
    var selectionActive by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    var bulkDeleteConfirm by remember { mutableStateOf(false) }
    // Search field opened from the search FAB; it filters the list.
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val pinnedExpanded = remember { mutableStateOf(true) }
    val searchFocus = remember { FocusRequester() }

    fun exitSelection() { selectionActive = false; selectedIds = emptySet() }
    fun toggle(id: String) {
        // Removing the last selected id also leaves selection mode, so toggling never leaves the
        // mode active with an empty set.
        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
        if (selectedIds.isEmpty()) selectionActive = false
    }
    fun enterSelection(id: String) { selectionActive = true; selectedIds = setOf(id) }
    fun exitSearch() { searching = false; query = "" }

    // Back leaves selection mode or search before the system handles it.
    BackHandler(selectionActive) { exitSelection() }
    // Search and selection are not active at once, because the search FAB is hidden in selection
    // mode and search rows have no long press.
    BackHandler(searching) { exitSearch() }

    // Only the microphone result decides whether recording starts. A denied notification
    // permission does not block it.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result[Manifest.permission.RECORD_AUDIO] == true) RecordingService.start(context)
    }

    // Pinned memos on top, the rest grouped by day.
    val pinned = remember(memos) { memos.filter { it.isPinned } }
    val sections = remember(memos) { memoDateSections(memos.filter { !it.isPinned }) }
    // A blank query shows every memo, pinned ones included, as one flat list without day sections.
    val filtered = remember(memos, query) { if (query.isBlank()) memos else memos.filter { it.matches(query) } }

    Column(modifier = Modifier.fillMaxSize()) {
        if (searching) {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                placeholder = { Text(MemoroStrings.actionSearch) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = {
                    IconButton(onClick = { exitSearch() }) { Icon(Icons.Filled.Close, null) }
                },
                singleLine = true,
                textStyle = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                    .focusRequester(searchFocus),
                shape = RoundedCornerShape(28.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                    unfocusedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            // Focus the field as soon as search opens.
            LaunchedEffect(Unit) { searchFocus.requestFocus() }
        }
        // The list area takes the remaining height below the search field.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
        // With no memos at all, the empty hint replaces the list, even while searching. It also
        // shows until the repository's first emission replaces the empty initial value.
        if (memos.isEmpty()) {
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                ManaScreenHeader(
                    MemoroStrings.screenTitle,
                    color = Color.White,
                    horizontalPadding = 0.dp,
                    topPadding = 0.dp,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Noch keine Memos. Tippe unten auf Aufnehmen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            fun rowClick(id: String) {
                // In selection mode a tap toggles, otherwise it opens the memo.
                if (selectionActive) toggle(id) else onOpen(id)
            }
            fun rowLong(id: String) {
                if (selectionActive) toggle(id) else enterSelection(id)
            }

            if (searching) {
                // "Keine Treffer" appears only for a non-blank query. A blank query lists all
                // memos instead.
                if (query.isNotBlank() && filtered.isEmpty()) item {
                    Text("Keine Treffer", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Search rows ignore selection: a tap always opens the memo, and there is no long
                // press. This means selection cannot begin while searching.
                items(filtered, key = { it.id }) { memo ->
                    MemoRow(
                        memo,
                        callbacks,
                        onClick = { onOpen(memo.id) },
                    )
                }
            } else {
                // Title row scrolls with the list.
                item {
                    ManaScreenHeader(MemoroStrings.screenTitle)
                }
                if (pinned.isNotEmpty()) {
                    stickyHeader { PinnedSectionHeader(pinnedExpanded) }
                    // Collapsing hides the pinned rows but keeps their ids in selectedIds.
                    if (pinnedExpanded.value) {
                        items(pinned, key = { it.id }) { memo ->
                            MemoRow(
                                memo,
                                callbacks,
                                selectionActive = selectionActive,
                                selected = memo.id in selectedIds,
                                onClick = { rowClick(memo.id) },
                                onLongClick = { rowLong(memo.id) },
                            )
                        }
                    }
                }
                sections.forEach { section ->
                    stickyHeader(key = section.key) {
                        SectionHeaderItem(section)
                    }
                    items(section.memos, key = { it.id }) { memo ->
                        MemoRow(
                            memo,
                            callbacks,
                            selectionActive = selectionActive,
                            selected = memo.id in selectedIds,
                            onClick = { rowClick(memo.id) },
                            onLongClick = { rowLong(memo.id) },
                        )
                    }
                }
            }
        }

        // Account button, FABs and recording panel are hidden in selection mode and during search.
        if (!selectionActive && !searching) {
            ManaAccountAvatarButton(
                container.auth,
                container.avatarStore,
                onOpenAccount,
                Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 16.dp),
                44.dp,
            )

            // While idle: memories on the left, search on the right.
            if (recording.status == RecStatus.IDLE) {
                // The ±112 dp offsets from the bottom centre place the two FABs on either side of
                // the recording panel.
                CircleFab(MemoroStrings.memories, onOpenMemories,
                    modifier = Modifier.align(Alignment.BottomCenter).offset(x = (-112).dp).padding(bottom = 40.dp),
                ) { SparklesGlyph(MaterialTheme.colorScheme.onSecondaryContainer) }
                CircleFab(MemoroStrings.actionSearch, { searching = true },
                    modifier = Modifier.align(Alignment.BottomCenter).offset(x = 112.dp).padding(bottom = 40.dp),
                ) { androidx.compose.material3.Icon(
                    Icons.Filled.Search, null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                ) }
            }
            // Any status other than RECORDING makes this button resume.
            RecordingPanel(
                state = recording,
                onRecord = { record(context, launcher) },
                onPauseResume = {
                    if (recording.status == RecStatus.RECORDING) RecordingService.pause(context)
                    else RecordingService.resume(context)
                },
                onStop = {
                    RecordingService.stop(context, expectedSpeakers)
                    expectedSpeakers = null
                },
                onDiscard = { showDiscard = true },
                modifier = Modifier.align(Alignment.BottomCenter),
                expectedSpeakers = expectedSpeakers,
                onExpectedSpeakers = { expectedSpeakers = it },
            )
        }

        // Action bar shown while memos are selected.
        if (selectionActive) {
            // This holds only ids whose memo is still in the list, while the count comes from
            // selectedIds.size.
            val selected = remember(memos, selectedIds) { memos.filter { it.id in selectedIds } }
            SelectionBar(
                count = selectedIds.size,
                allPinned = selected.isNotEmpty() && selected.all { it.isPinned },
                single = selected.singleOrNull(),
                onClose = { exitSelection() },
                onTogglePin = {
                    // Pin all unless every selected memo is already pinned.
                    val pin = selected.isEmpty() || selected.any { !it.isPinned }
                    val ids = selectedIds.toList()
                    scope.launch { setPinnedAll(ids, container, pin) }
                    exitSelection()
                },
                onShare = {
                    selected.singleOrNull()?.let { callbacks.share(it) }
                },
                onRename = {
                    selected.singleOrNull()?.let { callbacks.rename(it) }
                    exitSelection()
                },
                onCopy = {
                    selected.singleOrNull()?.let { callbacks.copyTranscript(it) }
                    exitSelection()
                },
                onDelete = { bulkDeleteConfirm = true },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        }
    }

    // Confirming stops the running recording without saving it. Dismissing leaves it running.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            confirmButton = {
                TextButton(onClick = { RecordingService.discard(context); showDiscard = false }) {
                    Text("Verwerfen")
                }
            },
            dismissButton = { TextButton(onClick = { showDiscard = false }) { Text("Abbrechen") } },
            title = { Text("Aufnahme verwerfen?") },
            text = { Text("Die laufende Aufnahme wird nicht gespeichert.") },
        )
    }

    if (bulkDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { bulkDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    val ids = selectedIds.toList()
                    scope.launch { deleteAll(ids, container) }
                    bulkDeleteConfirm = false; exitSelection()
                }) { Text("L\u00f6schen") }
            },
            dismissButton = { TextButton(onClick = { bulkDeleteConfirm = false }) { Text("Abbrechen") } },
            title = { Text("${selectedIds.size} Memo(s) l\u00f6schen?") },
            text = { Text("Dies kann nicht r\u00fcckg\u00e4ngig gemacht werden.") },
        )
    }
}

/** Starts recording, first asking for the microphone (and on API 33+ notification) permission if needed. */
private fun record(
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // If the microphone is already granted, recording starts without asking for notifications,
    // even on API 33+.
    if (
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        RecordingService.start(context)
        return
    }
    val permissions = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not requested
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }
    launcher.launch(permissions.toTypedArray())
}

@Composable
private fun CircleFab(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Round button on the secondary container with a soft shadow.
    androidx.compose.material3.Surface(
        onClick = onClick,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.secondaryContainer,
        shadowElevation = 4.dp,
        modifier = modifier.size(64.dp).semantics { contentDescription = label },
    ) {
        // Centres the glyph inside the 64 dp circle.
        androidx.compose.foundation.layout.Box(contentAlignment = Alignment.Center) { content() }
    }
}

/// Two four-pointed sparkle stars drawn on a canvas in [color].
@Composable
private fun SparklesGlyph(color: Color) {
    androidx.compose.foundation.Canvas(Modifier.size(22.dp)) {
        fun star(cx: Float, cy: Float, s: Float) {
            // The inner vertices sit k from the centre on both axes, and the tips sit s from it.
            // For s = 10, the waist points are at (±3.8, ±3.8).
            val k = 0.38f * s
            val p = Path().apply {
                moveTo(cx, cy - s)
                lineTo(cx + k, cy - k)
                lineTo(cx + s, cy)
                lineTo(cx + k, cy + k)
                lineTo(cx, cy + s)
                lineTo(cx - k, cy + k)
                lineTo(cx - s, cy)
                lineTo(cx - k, cy - k)
                close()
            }
            drawPath(p, color)
        }
        // On the 22 dp canvas W, the large star sits at 0.4W with reach 0.34W, so its tips stop
        // 0.06W from the top and left edges. The small star at 0.78W/0.74H reaches 0.96W.
        star(size.width * 0.4f, size.height * 0.4f, size.width * 0.34f)
        star(size.width * 0.78f, size.height * 0.74f, size.width * 0.18f)
    }
}

/**
 * This is a case-insensitive substring match on the title, transcript or any tag name, with the
 * query trimmed first. A blank query matches everything, and a null transcript never matches.
 */
fun MemoEntity.matches(query: String): Boolean {
    if (query.isBlank()) return true
    // Kotlin's lowercase() is locale-invariant, so matching does not depend on the device
    // language.
    val q = query.trim().lowercase()
    return displayTitle.lowercase().contains(q) ||
        transcript?.lowercase()?.contains(q) == true ||
        tags.any { it.name.lowercase().contains(q) }
}

/**
 * Bottom bar shown while memos are selected: close, count, pin and delete;
 * share, rename and copy only when a single memo is selected.
 */
@Composable
private fun SelectionBar(
    count: Int,
    allPinned: Boolean,
    single: MemoEntity?,
    onClose: () -> Unit,
    onTogglePin: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Content colour on the secondary container.
    val ink = MaterialTheme.colorScheme.onSecondaryContainer
    Surface(
        modifier = modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp).fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        shadowElevation = 6.dp,
        tonalElevation = 3.dp,
    ) {
        // The row scrolls horizontally when all six actions do not fit the bar's width.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            IconButton(onClose) { androidx.compose.material3.Icon(Icons.Filled.Close, null, tint = ink) }
            Text("$count", color = ink, style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(end = 8.dp))
            // The label follows allPinned. An empty match reads "Anpinnen".
            BulkAction(Icons.Filled.Star, if (allPinned) "L\u00f6sen" else "Anpinnen",
                MaterialTheme.colorScheme.primary, onTogglePin)
            if (single != null) {
                BulkAction(Icons.Filled.Share, "Teilen", ink, onShare)
                BulkAction(Icons.Filled.Edit, "Umbenennen", ink, onRename)
                BulkAction(Icons.Filled.ContentCopy, "Kopieren", ink, onCopy)
            }
            BulkAction(Icons.Filled.Delete, "L\u00f6schen", MaterialTheme.colorScheme.error, onDelete)
        }
    }
}

@Composable
private fun BulkAction(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    // The tint sets the content colour for both the icon and the label.
    TextButton(onClick, colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = tint)) {
        androidx.compose.material3.Icon(icon, null, modifier = Modifier.size(20.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}
