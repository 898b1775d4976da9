/*
 * Shows the recording controls for a RecordingUi state: a single record button while idle,
 * otherwise a panel with a status badge, elapsed time, level waveform, an optional speaker-count
 * field and discard, pause/resume and stop controls. All state comes in through parameters and
 * every user action is passed out through callbacks, so the caller owns the recording status and
 * the speaker count and must feed changed values back in. Small private composables and a
 * DrawScope helper draw the circular buttons and glyphs on Canvas.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ev.mana.memoro.android.data.RecStatus
import ev.mana.memoro.android.data.RecordingUi

/**
 * Splits seconds into hours, minutes and seconds with integer division and remainders; the hour
 * field appears only when nonzero, e.g. 3725 gives "1:02:05" and 65 gives "01:05".
 */
internal fun formatElapsed(sec: Int): String {
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

@Composable
fun RecordingPanel(
    state: RecordingUi,
    onRecord: () -> Unit,
    onPauseResume: () -> Unit,
    onStop: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
    expectedSpeakers: Int? = null,
    onExpectedSpeakers: (Int?) -> Unit = {},
) {
    // While idle the panel body is skipped entirely and the caller's modifier goes to the padded
    // record button instead of the Surface.
    if (state.status == RecStatus.IDLE) {
        Box(modifier = modifier.padding(bottom = 24.dp)) { RecordButton(onClick = onRecord) }
        return
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The badge, the waveform color and the middle control's label, color and icon all
            // switch on the same PAUSED check, so they always agree.
            StatusBadge(paused = state.status == RecStatus.PAUSED)
            Spacer(Modifier.height(12.dp))
            Text(
                text = formatElapsed(state.elapsedSec),
                fontSize = 44.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(12.dp))
            // Levels are drawn as they are passed in, newest last, so the caller decides how many
            // samples are kept.
            Waveform(
                levels = state.levels,
                color = if (state.status == RecStatus.PAUSED) MaterialTheme.colorScheme.onSurfaceVariant else Color(0xFFE0392B),
                modifier = Modifier.fillMaxWidth().height(72.dp),
            )
            Spacer(Modifier.height(16.dp))

            // Optionale Anzahl erwarteter Sprecher: nur Ziffern, höchstens zwei, gültig 1–50
            val expected = expectedSpeakers?.toString() ?: ""
            OutlinedTextField(
                value = expected,
                onValueChange = { txt ->
                    val n = txt.filter { it.isDigit() }.take(2).toIntOrNull()?.takeIf { it in 1..50 }
                    onExpectedSpeakers(n)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp),
                label = { Text("Sprecher (optional)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // verwerfen — grauer Outline-Kreis mit Papierkorb
                CircleControl(
                    diameter = 52.dp,
                    filled = false,
                    label = "verwerfen",
                    onClick = onDiscard,
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ) {
                    // The description is null because CircleControl already sets the label as the
                    // content description of the whole button.
                    Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(22.dp))
                }
                // pausieren / fortsetzen — gelber Kreis (Balken) oder roter Kreis (Play)
                CircleControl(
                    diameter = 68.dp,
                    filled = true,
                    label = if (state.status == RecStatus.PAUSED) "fortsetzen" else "pausieren",
                    onClick = onPauseResume,
                    backgroundColor = if (state.status == RecStatus.PAUSED) Color(0xFFE0392B) else Color(0xFFE8950C),
                ) {
                    if (state.status == RecStatus.PAUSED) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(30.dp), tint = Color.White)
                    } else {
                        PauseBars(color = Color.White)
                    }
                }
                // stopp — roter Outline-Kreis mit rotem Quadrat
                CircleControl(
                    diameter = 52.dp,
                    filled = false,
                    label = "stopp",
                    onClick = onStop,
                    contentColor = Color(0xFFE0392B),
                ) {
                    StopSquare(color = Color(0xFFE0392B))
                }
            }
        }
    }
}

@Composable
private fun RecordButton(onClick: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the circle.
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.size(84.dp),
            shape = CircleShape,
            color = Color(0xFFE0392B),
            shadowElevation = 8.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("●", color = Color.White, fontSize = 0.sp)
            }
        }
        // Outline-Ring um den roten Kern
        Canvas(Modifier.size(96.dp)) {
            drawCircle(
                color = Color(0xFFE0392B).copy(alpha = 0.25f),
                radius = size.minDimension / 2f,
                style = Stroke(width = 2.dp.toPx()),
            )
        }
    }
}

@Composable
internal fun StatusBadge(paused: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (paused) {
            PauseBars(color = Color(0xFFE8950C), diameter = 12.dp)
            Text("Pausiert", color = Color(0xFFE8950C), style = MaterialTheme.typography.labelLarge)
        } else {
            val t = rememberInfiniteTransition(label = "pulse")
            // Alpha moves from 1 to 0.3 over 700 ms and back again, repeating for as long as the
            // badge is shown unpaused.
            val a by t.animateFloat(
                initialValue = 1f,
                targetValue = 0.3f,
                animationSpec = infiniteRepeatable(animation = tween(700), repeatMode = RepeatMode.Reverse),
                label = "dot",
            )
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .alpha(a)
                    .clip(CircleShape)
                    .background(Color(0xFFE0392B)),
            )
            Text("Aufnahme läuft", color = Color(0xFFE0392B), style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
private fun Waveform(levels: List<Float>, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        // Bars are 3dp wide with a 2dp gap, giving a 5dp step per sample.
        val barW = 3.dp.toPx()
        val step = barW + 2.dp.toPx()
        val maxH = size.height
        val cy = maxH / 2f
        val minH = 3.dp.toPx()
        // von rechts (jüngster Sample) nach links
        var x = size.width - barW
        for (i in levels.indices.reversed()) {
            // Stops once the next bar would start left of the canvas, so only the newest samples
            // that fit are drawn, e.g. a 300dp width holds 60 bars.
            if (x < 0f) break
            val l = levels[i]
            // Maps a level linearly from the 3dp minimum to the full height, centered on the
            // middle line, so 0 gives 3dp and 0.5 on a 72dp canvas gives 3 + 0.5 × 69 = 37.5dp;
            // negative levels are clamped to the minimum.
            val h = (minH + l * (maxH - minH)).coerceAtLeast(minH)
            drawRoundRect(
                color = color,
                topLeft = Offset(x, cy - h / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f, barW / 2f),
            )
            x -= step
        }
    }
}

/** Runder Steuer-Button: gefüllt (mit [backgroundColor]) oder nur Outline-Ring in [contentColor]. */
@Composable
private fun CircleControl(
    diameter: Dp,
    filled: Boolean,
    label: String,
    onClick: () -> Unit,
    backgroundColor: Color = Color.Transparent,
    contentColor: Color = Color.Unspecified,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(diameter)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(diameter)) {
            if (filled) {
                // The filled variant ignores contentColor; only the content lambda uses its own
                // tint.
                drawCircle(color = backgroundColor, radius = size.minDimension / 2f)
            } else {
                // The radius is reduced by 1dp because the 2dp stroke is centered on the path, so
                // its outer edge just reaches the boundary.
                drawCircle(
                    color = contentColor,
                    radius = size.minDimension / 2f - 1.dp.toPx(),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
        // Content is drawn after the Canvas, so icons sit on top of the circle.
        content()
    }
}

/** Zwei vertikale Balken (Pause-Glyph). */
@Composable
private fun PauseBars(color: Color, diameter: Dp = 22.dp) {
    Canvas(Modifier.size(diameter)) {
        drawPauseGlyph(color)
    }
}

private fun DrawScope.drawPauseGlyph(color: Color) {
    // Two bars of 22% width with an 18% gap take up 62% of the width, centered on cx; at 22dp each
    // bar is about 4.8dp wide and 15.4dp tall, starting 3.3dp from the top.
    val barW = size.width * 0.22f
    val gap = size.width * 0.18f
    val barH = size.height * 0.7f
    val top = (size.height - barH) / 2f
    val cx = size.width / 2f
    drawRect(color = color, topLeft = Offset(cx - gap / 2f - barW, top), size = Size(barW, barH))
    drawRect(color = color, topLeft = Offset(cx + gap / 2f, top), size = Size(barW, barH))
}

/** Abgerundetes Quadrat (Stop-Symbol). */
@Composable
private fun StopSquare(color: Color) {
    Canvas(Modifier.size(20.dp)) {
        // The square fills 70% of the 20dp canvas, 14dp, with a 3dp margin on each side.
        val s = size.minDimension * 0.7f
        val off = (size.minDimension - s) / 2f
        drawRoundRect(
            color = color,
            topLeft = Offset(off, off),
            size = Size(s, s),
            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
        )
    }
}
