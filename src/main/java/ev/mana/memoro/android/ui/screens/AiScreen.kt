/*
 * Builds the AI settings screen from three sections: where transcription runs, the on-device
 * speech model tier, and the local summary model tier. The shared container comes from the
 * application object, and each stored preference is collected as Compose state. Taps launch the
 * suspend setters in the screen's coroutine scope, and the UI changes only when the settings flow
 * emits the new value. For each selected model, a manager is looked up and its state flow feeds a
 * status card with download and delete actions. Private helpers map enum values to icons, German
 * labels and size text.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.llm.LocalLlmModel
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.data.TranscriptionPreference
import ev.mana.memoro.android.i18n.MemoroStrings
import ev.mana.ondevice.OnDeviceModelState
import ev.mana.stt.SttModel
import ev.mana.stt.SttModelState
import ev.mana.ui.ManaDetailsDisclosure
import ev.mana.ui.ManaModelStatusCard
import ev.mana.ui.ManaSettingsRow
import ev.mana.ui.ManaSettingsRowDivider
import ev.mana.ui.ManaSettingsSection
import ev.mana.ui.ManaSettingsSectionSpacer
import ev.mana.ui.ManaTopBar
import kotlinx.coroutines.launch

/**
 * KI de/aktivieren — Entscheidungsscreen. Zwei Bereiche:
 *
 * 1. Transkription (Standort) — wo Aufnahmen verschriftlicht werden.
 * 2. Zusammenfassung (KI-Qualität) — wie gut Titel/Zusammenfassung ausfallen.
 *    Modell kann auf Wunsch direkt heruntergeladen/entfernt werden.
 */
@Composable
fun AiScreen(onBack: () -> Unit) {
    // Casting applicationContext to MemoroApp throws if the app runs under a different Application
    // class; remember keeps the lookup to one per composition.
    val context = LocalContext.current
    val container = remember {
        (context.applicationContext as MemoroApp).container
    }
    // The scope is tied to this composition, so pending setter or download launches are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // SELF_HOSTED is only shown until the flow's first emission, so for the first frame the
    // quality section stays hidden even if ON_DEVICE is stored.
    val pref by container.settings.transcriptionPreference.collectAsState(
        initial = TranscriptionPreference.SELF_HOSTED,
    )
    // These initial values are likewise placeholders for the first frame and may briefly mark the
    // wrong row as selected.
    val sttModel by container.settings.sttModel.collectAsState(initial = SttModel.DEFAULT)
    val llmModel by container.settings.llmModel.collectAsState(initial = LocalLlmModel.QWEN25_0_5B)

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = MemoroStrings.kiTitle, onBack = onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            Text(
                MemoroStrings.kiIntro,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            )

            // ── 1. Transkription (Standort) ──
            ManaSettingsSectionSpacer()
            ManaSettingsSection(
                icon = Icons.Filled.RecordVoiceOver,
                header = MemoroStrings.kiTranscriptionTitle,
                footer = MemoroStrings.kiTranscriptionFooter,
            ) {
                // Row order follows the enum's declaration order; a divider goes before every row
                // except the first.
                TranscriptionPreference.entries.forEachIndexed { i, option ->
                    if (i > 0) ManaSettingsRowDivider()
                    // selected compares against the collected value, so the checkmark moves only
                    // after setTranscriptionPreference has persisted and the flow re-emits.
                    ManaSettingsRow(
                        icon = transcriptionIcon(option),
                        title = option.label,
                        subtitle = option.note,
                        selected = option == pref,
                        onClick = { scope.launch { container.settings.setTranscriptionPreference(option) } },
                    )
                }
            }

            // ── 1b. Sprachmodell-Qualität (nur bei Transkription auf dem Gerät) ──
            if (pref == TranscriptionPreference.ON_DEVICE) {
                // This block is composed only while ON_DEVICE is selected, so its manager and
                // state collection leave composition when the user switches location.
                ManaSettingsSectionSpacer()
                ManaSettingsSection(
                    icon = Icons.Filled.Speed,
                    header = MemoroStrings.kiQualityTitle,
                    footer = MemoroStrings.kiQualityFooter,
                ) {
                    // Rows come from SttModel.tiers in its order; titles and icons fall back to
                    // the "Schnell" variant for any tier other than TURBO_Q5 and TURBO_Q8.
                    SttModel.tiers.forEachIndexed { i, tier ->
                        if (i > 0) ManaSettingsRowDivider()
                        ManaSettingsRow(
                            icon = sttTierIcon(tier),
                            title = sttTierTitle(tier),
                            subtitle = sttTierSubtitle(tier),
                            selected = tier == sttModel,
                            onClick = { scope.launch { container.settings.setSttModel(tier) } },
                        )
                    }
                }
                // Keying remember on sttModel fetches a new manager whenever the selected tier
                // changes, so the card below always reflects the selected model.
                val sttManager = remember(sttModel) { container.onDeviceStt.manager(sttModel) }
                // collectAsState without an initial value reads the flow's current value directly,
                // so state is available in the same frame.
                val sttState by sttManager.state.collectAsState()
                Spacer(Modifier.height(8.dp))
                // Flags are derived by type checks on the sealed state: fraction is non-null only
                // while Downloading and error only when Failed; any other state leaves ready and
                // busy false.
                ManaModelStatusCard(
                    icon = Icons.Filled.Download,
                    ready = sttState is SttModelState.Ready,
                    busy = sttState is SttModelState.Downloading,
                    fraction = (sttState as? SttModelState.Downloading)?.fraction,
                    error = (sttState as? SttModelState.Failed)?.message,
                    readyLabel = "Aktiv \u2013 l\u00e4uft auf deinem Ger\u00e4t",
                    notDownloadedLabel = "Noch nicht auf dem Ger\u00e4t",
                    downloadLabel = "Herunterladen \u00b7 " + humanSize(sttModel.sizeBytes),
                    deleteLabel = "Entfernen",
                    onDownload = { scope.launch { sttManager.download() } },
                    onDelete = { sttManager.delete() },
                )
                // The source details card is hidden behind a show/hide toggle.
                ManaDetailsDisclosure(
                    showLabel = MemoroStrings.kiDetailsShow,
                    hideLabel = MemoroStrings.kiDetailsHide,
                ) { ManaSttSourceCard() }
            }

            // ── 2. Zusammenfassung (lokales LLM-Modell) ──
            ManaSettingsSectionSpacer()
            // Unlike the speech section, this section and its status card are composed regardless
            // of the transcription location.
            ManaSettingsSection(
                icon = Icons.Filled.AutoAwesome,
                header = MemoroStrings.kiSummaryTitle,
                footer = MemoroStrings.kiSummaryFooter,
            ) {
                // LLM_TIERS fixes both the order and the set of offered models, smallest first.
                LLM_TIERS.forEachIndexed { i, tier ->
                    if (i > 0) ManaSettingsRowDivider()
                    ManaSettingsRow(
                        icon = llmTierIcon(tier),
                        title = llmTierTitle(tier),
                        subtitle = llmTierSubtitle(tier),
                        selected = tier == llmModel,
                        onClick = { scope.launch { container.settings.setLlmModel(tier) } },
                    )
                }
            }
            // Same keyed lookup as for speech, but from container.onDevice, whose states are
            // OnDeviceModelState rather than SttModelState.
            val llmManager = remember(llmModel) { container.onDevice.manager(llmModel) }
            // Recollected whenever llmManager changes, because the manager instance itself is new.
            val llmState by llmManager.state.collectAsState()
            Spacer(Modifier.height(8.dp))
            // The download size shown is approxBytes, and the download only starts when the model
            // has a directUrl; otherwise the tap does nothing.
            ManaModelStatusCard(
                icon = Icons.Filled.Download,
                ready = llmState is OnDeviceModelState.Ready,
                busy = llmState is OnDeviceModelState.Downloading,
                fraction = (llmState as? OnDeviceModelState.Downloading)?.fraction,
                error = (llmState as? OnDeviceModelState.Failed)?.message,
                readyLabel = "Aktiv \u2013 l\u00e4uft auf deinem Ger\u00e4t",
                notDownloadedLabel = "Noch nicht auf dem Ger\u00e4t",
                downloadLabel = "Herunterladen \u00b7 " + humanSize(llmModel.approxBytes),
                deleteLabel = "Entfernen",
                onDownload = {
                    // Ohne direkte URL gibt es nichts herunterzuladen.
                    llmModel.directUrl?.let { url -> scope.launch { llmManager.download(url) } }
                },
                onDelete = { llmManager.delete() },
            )
            ManaDetailsDisclosure(
                showLabel = MemoroStrings.kiDetailsShow,
                hideLabel = MemoroStrings.kiDetailsHide,
            ) { ManaLlmSourceCard() }
            // Bottom space so the last card does not end flush with the scroll edge.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/** Auswahlstufen der Zusammenfassungs-Qualität (kleinstes zuerst). */
private val LLM_TIERS = listOf(
    LocalLlmModel.QWEN25_0_5B,
    LocalLlmModel.QWEN25_1_5B,
    LocalLlmModel.PHI4_MINI,
)

/**
 * A when expression over an enum with no else branch, so adding a new preference value makes this
 * fail to compile until an icon is chosen.
 */
private fun transcriptionIcon(p: TranscriptionPreference): ImageVector = when (p) {
    TranscriptionPreference.ON_DEVICE -> Icons.Filled.PhoneAndroid
    TranscriptionPreference.SELF_HOSTED -> Icons.Filled.Dns
    TranscriptionPreference.CLOUD_ALLOWED -> Icons.Filled.Cloud
    TranscriptionPreference.CLOUD_PREFERRED -> Icons.Filled.CloudQueue
}

/**
 * The else branch covers every SttModel other than TURBO_Q5 and TURBO_Q8, so a new tier silently
 * receives the Bolt icon.
 */
private fun sttTierIcon(m: SttModel): ImageVector = when (m) {
    SttModel.TURBO_Q5 -> Icons.Filled.Speed
    SttModel.TURBO_Q8 -> Icons.Filled.Diamond
    else -> Icons.Filled.Bolt
}

/**
 * Uses the same three-way split as the icon mapping; keep the two in step when tiers change.
 */
private fun sttTierTitle(m: SttModel): String = when (m) {
    SttModel.TURBO_Q5 -> "Ausgewogen · empfohlen"
    SttModel.TURBO_Q8 -> "Höchste Genauigkeit"
    else -> "Schnell"
}

/**
 * Subtitles follow the same split, with the else text describing the smallest tier.
 */
private fun sttTierSubtitle(m: SttModel): String = when (m) {
    SttModel.TURBO_Q5 -> "Beste Mischung aus Tempo und Genauigkeit"
    SttModel.TURBO_Q8 -> "Für leistungsstarke Geräte"
    else -> "Gut für die meisten Geräte"
}

/**
 * QWEN25_0_5B has no branch of its own and reaches the else branch, as does any model outside
 * LLM_TIERS.
 */
private fun llmTierIcon(m: LocalLlmModel): ImageVector = when (m) {
    LocalLlmModel.QWEN25_1_5B -> Icons.Filled.Balance
    LocalLlmModel.PHI4_MINI -> Icons.Filled.Diamond
    else -> Icons.Filled.Bolt
}

/**
 * Titles mirror the icon split: 1.5B is the recommended row and PHI4_MINI the top one.
 */
private fun llmTierTitle(m: LocalLlmModel): String = when (m) {
    LocalLlmModel.QWEN25_1_5B -> "Empfohlen"
    LocalLlmModel.PHI4_MINI -> "Beste Qualit\u00e4t"
    else -> "Klein & schnell"
}

/**
 * Subtitle split identical to llmTierTitle, with the else case meant for the smallest model.
 */
private fun llmTierSubtitle(m: LocalLlmModel): String = when (m) {
    LocalLlmModel.QWEN25_1_5B -> "Sp\u00fcrbar treffendere Titel"
    LocalLlmModel.PHI4_MINI -> "Nur f\u00fcr leistungsstarke Ger\u00e4te"
    else -> "Kurze Titel, auch f\u00fcr \u00e4ltere Ger\u00e4te"
}

// Formatiert eine Byte-Anzahl als GB (ab 1 GB) oder sonst als MB.
private fun humanSize(bytes: Long): String {
    // Uses decimal units (10^9), not 2^30: 1_500_000_000 gives 1.5, which formats as "1.5 GB", or
    // as "1,5 GB" because format uses the default locale.
    val gb = bytes / 1_000_000_000.0
    // One decimal place, rounded: 1_960_000_000 shows as "2.0 GB".
    if (gb >= 1.0) return "%.1f GB".format(gb)
    // Integer division truncates: 999_999_999 falls below 1 GB and shows "999 MB", and anything
    // under 1_000_000 shows "0 MB".
    return "${bytes / 1_000_000} MB"
}
