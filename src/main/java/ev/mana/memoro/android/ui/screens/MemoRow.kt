/*
 * Renders one memo as a card row with pin and copy swipe gestures, plus a check-state variant for
 * multi-select, and supplies the actions those gestures and menus call. A screen calls
 * rememberMemoRowCallbacks during composition and passes the returned MemoRowCallbacks into each
 * MemoRow. That function also owns the rename and delete dialog state, so the dialogs appear
 * wherever it was called. MemoRow either shows a plain clickable MemoCard or wraps it in a
 * SwipeToDismissBox. Crossing the swipe threshold runs togglePin or copyTranscript.
 * SwipeBackground and CopyGlyph draw what is revealed behind the card while it is dragged.
 */
package ev.mana.memoro.android.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.data.MemoEntity
import ev.mana.ui.ManaCard
import ev.mana.ui.ManaPinnedGlyph
import kotlinx.coroutines.launch

/**
 * Actions for a memo row. Outside selection mode, swipe right pins and
 * swipe left copies.
 */
class MemoRowCallbacks(
    val togglePin: (MemoEntity) -> Unit,
    val rename: (MemoEntity) -> Unit,
    val share: (MemoEntity) -> Unit,
    val copyTranscript: (MemoEntity) -> Unit,
    val delete: (MemoEntity) -> Unit,
)

/**
 * Remembers the row callbacks and shows the row-level dialogs (rename,
 * delete confirmation) for any screen that renders [MemoRow].
 */
@Composable
fun rememberMemoRowCallbacks(): MemoRowCallbacks {
    val context = LocalContext.current
    /**
     * remember keeps one container across recompositions. The cast requires the application object
     * to be a MemoroApp.
     */
    val container = remember { (context.applicationContext as MemoroApp).container }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    /**
     * Each holds the memo whose dialog is open, or null for no dialog. The rename and delete
     * callbacks only set these, and the resulting recomposition shows the dialog.
     */
    var renaming by remember { mutableStateOf<MemoEntity?>(null) }
    var deleting by remember { mutableStateOf<MemoEntity?>(null) }

    /**
     * The dialog lives in the caller's composition, so there is one per call site, not one per
     * row. On confirm, the rename is launched and the state is cleared at once, so the dialog
     * closes without waiting for the coroutine.
     */
    renaming?.let { memo ->
        RenameDialog(
            currentTitle = memo.displayTitle,
            onDismiss = { renaming = null },
            onConfirm = { newTitle ->
                scope.launch { renameMemo(container, memo, newTitle) }
                renaming = null
            },
        )
    }
    /**
     * Confirming launches deleteMemo and clears the state in the same click, the same pattern as
     * the rename dialog.
     */
    deleting?.let { memo ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Memo löschen?") },
            text = { Text("Das Memo wird aus Offline-Speicher, Library und Supabase entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deleteMemo(container, memo) }
                    deleting = null
                }) { Text("Löschen") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("Abbrechen") }
            },
        )
    }

    /**
     * Without keys, this object and the context, clipboard, scope and container its lambdas
     * capture stay those of the first composition. The rename and delete lambdas still work
     * because they write to the remembered state holders.
     */
    return remember {
        // copyTranscript copies the transcript if it is not blank, else the title. For example, a
        // transcript of "  " copies displayTitle instead. A toast then confirms the copy.
        MemoRowCallbacks(
            togglePin = { scope.launch { togglePinMemo(container, it) } },
            rename = { renaming = it },
            share = { shareMemo(context, it) },
            copyTranscript = { memo ->
                val text = memo.transcript?.takeIf { it.isNotBlank() } ?: memo.displayTitle
                clipboard.setText(AnnotatedString(text))
                Toast.makeText(context, "In Zwischenablage kopiert", Toast.LENGTH_SHORT).show()
            },
            delete = { deleting = it },
        )
    }
}

/**
 * Uses the same text fallback as copyTranscript, while the subject is always the display title.
 */
private fun shareMemo(context: Context, m: MemoEntity) {
    val shareText = m.transcript?.takeIf { it.isNotBlank() } ?: m.displayTitle
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, m.displayTitle)
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    // The chooser makes the system list matching apps under the title "Teilen" instead of using a
    // default handler.
    context.startActivity(Intent.createChooser(intent, "Teilen"))
}

@Composable
fun MemoRow(
    m: MemoEntity,
    actions: MemoRowCallbacks,
    onClick: () -> Unit,
    selectionActive: Boolean = false,
    selected: Boolean = false,
    onLongClick: () -> Unit = {},
) {
    // Built once and used in both branches, so tap and long press behave the same in selection and
    // normal mode.
    val gestured = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)

    // Multi-select: show the check state and skip the swipe gestures.
    if (selectionActive) {
        // Without the swipe box, horizontal drags in selection mode cannot trigger pin or copy.
        MemoCard(m, selected, selectionActive = true, modifier = gestured)
        return
    }

    // Returning false keeps the box at Settled, so the card snaps back and the row is never
    // removed. The action runs when the swipe crosses the threshold, not after a dismiss
    // animation.
    // The state keeps its first lambda, so the swipe actions read the row's current memo.
    val current by rememberUpdatedState(m)
    // Because confirmValueChange always returns false, the state never leaves Settled. Each drag
    // past the threshold therefore runs its action again, so repeated right swipes keep toggling
    // the pin.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> actions.togglePin(current)
                SwipeToDismissBoxValue.EndToStart -> actions.copyTranscript(current)
                SwipeToDismissBoxValue.Settled -> {}
            }
            false // Snap back instead of dismissing.
        },
        positionalThreshold = { total -> total * 0.6f },
    )
    // The background reads dismissDirection, which follows the drag while the state stays Settled.
    // The reveal therefore switches sides as the finger changes direction.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { SwipeBackground(dismissState.dismissDirection, m.isPinned) },
    ) {
        // This branch is only reached outside selection mode, so the card is never marked selected
        // here.
        MemoCard(m, selected = false, selectionActive = false, modifier = gestured)
    }
}

@Composable
private fun MemoCard(
    memo: MemoEntity,
    selected: Boolean,
    selectionActive: Boolean,
    modifier: Modifier = Modifier,
) {
    ManaCard(selected = selected, modifier = modifier) {
        // The Box lets the pin glyph float over the Row's top-right corner instead of taking
        // layout space.
        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both indicators are 24 dp, so toggling selection does not shift the text column.
                if (selectionActive) {
                    if (selected) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = "ausgewählt",
                            modifier = Modifier.size(24.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .border(2.dp, MaterialTheme.colorScheme.onSurfaceVariant, CircleShape),
                        )
                    }
                }
                // weight(1f) gives the text all width left after the indicator and the 12 dp
                // spacing.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = memo.displayTitle.ifBlank { "Ohne Titel" },
                        modifier = Modifier.fillMaxWidth().padding(
                            // Only pad when the floating pin glyph is present.
                            end = if (memo.isPinned) 22.dp else 0.dp,
                        ),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A non-blank trimmed transcript takes priority over the processing note. The
                    // italic note appears only for status "uploading" or "transcribing". Any other
                    // status without a transcript shows just the title and footer.
                    val transcriptPreview = memo.transcript?.trim()?.takeIf { it.isNotBlank() }
                    val processingState = memo.status == "uploading" || memo.status == "transcribing"
                    if (transcriptPreview != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = transcriptPreview,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else if (processingState) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Transkription wird verarbeitet …",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            fontStyle = FontStyle.Italic,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // Keyed on the source fields, so formatting reruns only when that value
                    // changes, not on every recomposition.
                    val createdLabel = remember(memo.createdAtIso) { formatMemoFooterTime(memo.createdAtIso) }
                    val durationLabel = remember(memo.durationSec) { formatMemoDuration(memo.durationSec) }
                    // SpaceBetween pushes the created time to the left edge and the duration to
                    // the right.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = createdLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = durationLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            // Drawn after the Row inside the Box, so it paints above the title at the top-right
            // corner.
            if (memo.isPinned) {
                ManaPinnedGlyph(
                    modifier = Modifier.align(Alignment.TopEnd),
                    size = 16.dp,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/** The swipe reveal, per swipe direction: copy on the right (swipe left), pin on the left (swipe right). */
@Composable
private fun SwipeBackground(value: SwipeToDismissBoxValue, pinned: Boolean) {
    // At rest nothing is revealed, only an empty box filling the space.
    if (value == SwipeToDismissBoxValue.Settled) {
        Box(Modifier.fillMaxSize())
        return
    }
    // EndToStart is a left swipe, which copies. Past the Settled check, every other value is
    // StartToEnd, which pins.
    val copyMove = value == SwipeToDismissBoxValue.EndToStart
    val container = if (copyMove) MaterialTheme.colorScheme.tertiaryContainer
    else MaterialTheme.colorScheme.primaryContainer
    val onContainer = if (copyMove) MaterialTheme.colorScheme.onTertiaryContainer
    else MaterialTheme.colorScheme.onPrimaryContainer
    // Copy ignores the pin state. A right swipe on a pinned memo reads "Lösen", and on an unpinned
    // memo "Anpinnen".
    val label = when {
        copyMove -> "Kopieren"
        pinned -> "Lösen"
        else -> "Anpinnen"
    }
    // contentAlignment puts the label at the edge being uncovered: the right edge for a left
    // swipe, the left edge for a right swipe.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(container)
            .padding(horizontal = 20.dp),
        contentAlignment = if (copyMove) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The order of text and icon is mirrored so the icon always sits at the outer edge of
            // the revealed area.
            if (copyMove) {
                Text(label, color = onContainer, style = MaterialTheme.typography.labelLarge)
                // The container colour is passed as background so the front square's fill matches
                // the reveal and hides the back square's lines.
                CopyGlyph(backgroundColor = container, glyphColor = onContainer)
            } else {
                Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = onContainer,
                )
                Text(label, color = onContainer, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * The copy glyph: two layered rounded squares, the front one covering the
 * back one's lines where they overlap.
 */
@Composable
private fun CopyGlyph(backgroundColor: Color, glyphColor: Color) {
    Canvas(modifier = Modifier.size(22.dp)) {
        // The stroke width and corner radius convert dp to pixels using the current density.
        val stroke = 2.dp.toPx()
        val radius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
        // Each square is 62% of the canvas's shorter side. At density 2, the 22 dp canvas is 44
        // px, so sq is 27.28 px. The front square starts at 16.72 px, and the two overlap by 10.56
        // px on each axis.
        val sq = size.minDimension * 0.62f
        // Back square: top-left, outline.
        drawRoundRect(
            color = glyphColor,
            topLeft = Offset(0f, 0f),
            size = Size(sq, sq),
            cornerRadius = radius,
            style = Stroke(stroke),
        )
        // Front square: bottom-right, filled with the container color then
        // outlined, so the back square's lines disappear behind it.
        val front = Offset(size.width - sq, size.height - sq)
        // The fill must come before the outline. Otherwise it would paint over the inner half of
        // the front square's centred stroke.
        drawRoundRect(color = backgroundColor, topLeft = front, size = Size(sq, sq), cornerRadius = radius)
        drawRoundRect(
            color = glyphColor,
            topLeft = front,
            size = Size(sq, sq),
            cornerRadius = radius,
            style = Stroke(stroke),
        )
    }
}
