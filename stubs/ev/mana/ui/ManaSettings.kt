// Stand-in for the maker's ev.mana.ui library: the settings building blocks (sections of rows, model
// download card, details disclosure).
package ev.mana.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** A titled block of rows on a card, with an optional explanation below it. */
@Composable
fun ManaSettingsSection(
    icon: ImageVector? = null,
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        if (header != null) {
            Row(Modifier.padding(start = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(8.dp))
                }
                Text(header, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) { Column(content = content) }
        if (footer != null) {
            Text(
                footer,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 6.dp),
            )
        }
    }
}

/** A choice row; the [selected] one carries a check mark and the selected state. */
@Composable
fun ManaSettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    ManaRowFrame(
        modifier = Modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        leading = { Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
        title = title,
        subtitle = subtitle,
    ) {
        if (selected) Icon(Icons.Filled.CheckCircle, contentDescription = "ausgewählt", tint = MaterialTheme.colorScheme.primary)
    }
}

/** A row that opens another screen. */
@Composable
fun ManaSettingsNavRow(icon: ImageVector, title: String, onClick: () -> Unit, subtitle: String? = null) {
    ManaRowFrame(
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
        leading = { Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
        title = title,
        subtitle = subtitle,
    ) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun ManaSettingsRowDivider() {
    HorizontalDivider(Modifier.padding(start = 56.dp), color = MaterialTheme.colorScheme.outlineVariant)
}

@Composable
fun ManaSettingsSectionSpacer() {
    Spacer(Modifier.height(20.dp))
}

/** Layout shared by the settings rows: leading slot, title and subtitle, trailing slot. */
@Composable
internal fun ManaRowFrame(
    modifier: Modifier,
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        leading()
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        trailing()
    }
}

/**
 * State of a downloadable model: [readyLabel] or [notDownloadedLabel], progress while [busy]
 * ([fraction] null = unknown), the [error] if any, and a download or delete button.
 */
@Composable
fun ManaModelStatusCard(
    icon: ImageVector,
    ready: Boolean,
    busy: Boolean,
    fraction: Double?,
    error: String?,
    readyLabel: String,
    notDownloadedLabel: String,
    downloadLabel: String,
    deleteLabel: String,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(
                    if (ready) Icons.Filled.CheckCircle else icon,
                    contentDescription = null,
                    tint = if (ready) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(if (ready) readyLabel else notDownloadedLabel, style = MaterialTheme.typography.bodyMedium)
            }
            if (busy) {
                if (fraction != null) {
                    val f = fraction.toFloat().coerceIn(0f, 1f)
                    LinearProgressIndicator(progress = { f }, modifier = Modifier.fillMaxWidth())
                    Text("Wird heruntergeladen … ${(f * 100).roundToInt()} %", style = MaterialTheme.typography.bodySmall)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("Wird heruntergeladen …", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            when {
                ready -> OutlinedButton(onClick = onDelete) { Text(deleteLabel) }
                !busy -> Button(onClick = onDownload) { Text(downloadLabel) }
            }
        }
    }
}

/** A text toggle ([showLabel] / [hideLabel]) that reveals [content] below it. */
@Composable
fun ManaDetailsDisclosure(showLabel: String, hideLabel: String, content: @Composable () -> Unit) {
    var open by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        TextButton(onClick = { open = !open }) { Text(if (open) hideLabel else showLabel) }
        if (open) content()
    }
}
