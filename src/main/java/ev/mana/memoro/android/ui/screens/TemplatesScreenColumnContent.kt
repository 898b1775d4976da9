/*
 * Renders one template as a row: its name and a one-line preview of its prompt, then a switch for
 * its auto flag, an Edit button and, for templates that are not built in, a Delete button. The
 * switch and Delete launch repository calls in the caller's scope. Edit passes the caller's shared
 * editor states to openEdit, so one editor can serve every row.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import ev.mana.memoro.android.data.MemoryTemplateEntity
import ev.mana.memoro.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extends ColumnScope so it can sit directly in a caller's Column. The MutableState holders are
 * passed through unchanged, so whatever openEdit writes into them is visible to the caller.
 */
@Composable
fun ColumnScope.TemplatesScreenColumnContent(
    entity: MemoryTemplateEntity,
    scope: CoroutineScope,
    container: AppContainer,
    editingId: MutableState<String?>,
    draftName: MutableState<TextFieldValue>,
    draftPrompt: MutableState<TextFieldValue>,
    showEditor: MutableState<Boolean>,
    // Opens the editor for a template, filling the editor state from it
    openEdit: (
        MutableState<String?>,
        MutableState<TextFieldValue>,
        MutableState<TextFieldValue>,
        MutableState<Boolean>,
        MemoryTemplateEntity
    ) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // weight(1f) gives the text whatever width the switch and buttons leave, so long names
        // cannot push those controls out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(entity.name, style = MaterialTheme.typography.bodyMedium)
            // maxLines = 1 shows only the start of a long prompt, keeping every row short.
            Text(
                entity.prompt,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
        // checked always comes from entity, so toggling only asks the repository to change the
        // flag. The switch moves once the caller recomposes with an updated entity.
        Switch(
            checked = entity.isAutoEnabled,
            onCheckedChange = { enabled ->
                scope.launch { container.repo.setTemplateAuto(entity.id, enabled) }
            }
        )
        TextButton(
            onClick = { openEdit(editingId, draftName, draftPrompt, showEditor, entity) },
            content = { Text("Edit") }
        )
        // Built-in templates cannot be deleted
        if (!entity.isBuiltIn) {
            // Deletes at once with no confirmation step.
            TextButton(
                onClick = { scope.launch { container.repo.deleteTemplate(entity.id) } },
                content = { Text("Delete") }
            )
        }
    }
}
