/*
 * Shows the account's statistics, fetched once from the repository when the screen enters
 * composition. A LaunchedEffect stores the result in `stats` and then sets `loaded`. The body uses
 * those two states to choose between a loading text, a notice that statistics need a signed-in
 * account, or the list of figures. StatLine lays out one label and value, StatHeader separates the
 * sections, and StatPeriodBlock groups the today and last-30-days figures under a header.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.data.StatPeriod
import ev.mana.memoro.android.data.Statistics
import ev.mana.memoro.android.i18n.MemoroStrings
import ev.mana.ui.ManaTopBar

/** Kennzahlen des Kontos vom Server: Memos, Memories, Audio-Dauer, Wörter, Tags. */
@Composable
fun StatisticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the cast and lookup to a single run while the screen stays composed.
    val container = remember { (context.applicationContext as MemoroApp).container }
    // A null `stats` alone cannot tell "still loading" from "no result", so this flag marks that
    // the fetch has finished.
    var loaded by remember { mutableStateOf(false) }
    var stats by remember { mutableStateOf<Statistics?>(null) }

    // The Unit key runs the fetch once per entry into composition; leaving and returning loses the
    // remembered state and fetches again.
    LaunchedEffect(Unit) {
        // Null when signed out or when the server call fails.
        stats = container.repo.statistics()
        // Set after `stats`, so whenever `loaded` is true the result is already in place.
        loaded = true
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Statistik", onBack = onBack)
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Copied into a local val because a delegated `var` cannot be smart-cast; this lets
            // the else branch use `s` as non-null.
            val s = stats
            // Order matters: `!loaded` is checked first, so a null during loading shows the
            // loading text, not the sign-in notice.
            when {
                !loaded -> Text(MemoroStrings.stateLoading)
                s == null -> Text("Statistik ist nur angemeldet verfügbar.")
                else -> {
                    StatLine("Memos", s.memoCount.toString())
                    StatLine("Memories", s.memoryCount.toString())
                    StatLine("Audio-Dauer", formatMemoDuration(s.totalAudioDuration))
                    StatLine("Längste Aufnahme", formatMemoDuration(s.longestRecording))
                    StatLine("Wörter", s.totalWordCount.toString())
                    StatLine("Wörter pro Memo", s.averageWordCount.toString())
                    StatLine("Tags", s.totalTags.toString())
                    StatLine("Memos ohne Tags", s.memosWithoutTags.toString())
                    StatPeriodBlock("Heute", s.todayStats)
                    StatPeriodBlock("Letzte 30 Tage", s.last30DaysStats)
                    // The header appears only with at least one tag, so no empty section heading
                    // is shown.
                    if (s.mostUsedTags.isNotEmpty()) {
                        StatHeader("Meistgenutzte Tags")
                        s.mostUsedTags.forEach { StatLine(it.name, it.count.toString()) }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatPeriodBlock(title: String, p: StatPeriod) {
    // Each period block is a header followed by three lines, in the same order as the totals
    // above.
    StatHeader(title)
    StatLine("Memos", p.memos.toString())
    StatLine("Memories", p.memories.toString())
    StatLine("Audio-Dauer", formatMemoDuration(p.duration))
}

@Composable
private fun StatHeader(title: String) {
    // The 12 dp top padding adds to the column's 4 dp spacing and sets each section apart from the
    // rows above it.
    Text(
        title,
        modifier = Modifier.padding(top = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun StatLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // weight(1f) gives the label all the width the value leaves, which pushes the value to the
        // right edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
