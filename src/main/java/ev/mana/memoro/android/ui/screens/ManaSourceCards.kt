package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ev.mana.llm.LocalLlmModel
import ev.mana.stt.SttModel

/** Herkunft der wählbaren Sprachmodelle: Datei, Größe, Quelle und der festgelegte SHA-256. */
@Composable
fun ManaSttSourceCard() {
    SourceList {
        SttModel.tiers.forEach { m ->
            SourceEntry(
                title = m.displayName,
                lines = listOf(
                    "${m.fileName} · ${sourceSize(m.sizeBytes)}",
                    m.sourceHint,
                    m.sourceUrl,
                    "SHA-256: ${m.sha256}",
                ),
            )
        }
    }
}

/** Herkunft der lokalen Modelle für Titel und Zusammenfassung. */
@Composable
fun ManaLlmSourceCard() {
    SourceList {
        LocalLlmModel.entries.forEach { m ->
            SourceEntry(
                title = m.displayName,
                lines = listOf(
                    "${m.fileName} · ca. ${sourceSize(m.approxBytes)}",
                    "Kontext: ${m.contextTokens} Tokens",
                    m.directUrl ?: "Kein direkter Download",
                ),
            )
        }
    }
}

@Composable
private fun SourceList(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
private fun SourceEntry(title: String, lines: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        lines.forEach {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// Decimal units as in AiScreen: "1.6 GB" from 10^9 up, else whole MB.
private fun sourceSize(bytes: Long): String {
    val gb = bytes / 1_000_000_000.0
    if (gb >= 1.0) return "%.1f GB".format(gb)
    return "${bytes / 1_000_000} MB"
}
