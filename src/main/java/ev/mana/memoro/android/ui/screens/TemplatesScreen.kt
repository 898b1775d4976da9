/*
 * Compose screen for managing memory templates and subscribing to server recipes. The template
 * list comes from a repository flow, so any repository write (toggle, add, edit, delete, seed)
 * redraws the cards without a manual reload. The recipe catalog is loaded once into local state
 * and trimmed locally after each successful subscribe. A single busy flag is shared by the
 * subscribe buttons and the editor dialog, so work in either one blocks the other. The editor's id
 * and text fields must be filled before editing is set true, so the dialog opens already
 * populated.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import ev.mana.memoro.android.MemoroApp
import ev.mana.memoro.android.data.ServerRecipe
import ev.mana.memoro.android.i18n.MemoroStrings
import ev.mana.ui.ManaTopBar
import kotlinx.coroutines.launch

/**
 * Memory templates: the user's templates with an add/edit dialog, plus the server recipe catalog.
 * The UI reads [MemoroStrings].
 */
@Composable
fun TemplatesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Looked up once and remembered; the cast requires the application object to be a MemoroApp.
    val container = remember { (context.applicationContext as MemoroApp).container }
    val scope = rememberCoroutineScope()

    // Starts as an empty list, so no cards appear until the flow's first emission.
    val templates by container.repo.templates.collectAsState(initial = emptyList())
    // Plain remembered state rather than a flow: it changes only through reloadCatalog or the
    // local filter after a subscribe.
    var catalog by remember { mutableStateOf<List<ServerRecipe>>(emptyList()) }
    // Shared guard: while a subscribe is running, Save and Cancel in the editor are disabled too,
    // and the reverse also holds.
    var busy by remember { mutableStateOf(false) }
    // Written only by a failed save in the editor dialog and shown above the template list.
    var error by remember { mutableStateOf<String?>(null) }

    // editor dialog state: null editingId = "new"
    var editing by remember { mutableStateOf(false) }
    var editingId by remember { mutableStateOf<String?>(null) }
    // TextFieldValue keeps the cursor and selection along with the text across recompositions.
    var name by remember { mutableStateOf(TextFieldValue("")) }
    var prompt by remember { mutableStateOf(TextFieldValue("")) }

    // Replaces the whole catalog with the repository result; it is called from the launched effect
    // below.
    suspend fun reloadCatalog() {
        catalog = container.repo.templateCatalog()
    }

    // The Unit key runs this once, when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        reloadCatalog()
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = MemoroStrings.memoriesTitle, onBack = onBack)
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            Text(
                MemoroStrings.memoriesSection,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            templates.forEach { tpl ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(tpl.name, style = MaterialTheme.typography.titleSmall)
                                Text(tpl.prompt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                            // Bound to the stored flag, as in TemplatesScreenColumnContent.
                            Switch(
                                checked = tpl.isAutoEnabled,
                                onCheckedChange = { on -> scope.launch { container.repo.setTemplateAuto(tpl.id, on) } },
                            )
                        }
                        Row {
                            // Built-in templates get only a Restore action. seedBuiltInTemplates
                            // takes no id, so every built-in card makes the same call, and
                            // runCatching discards its result or failure.
                            if (tpl.isBuiltIn) {
                                TextButton(onClick = {
                                    scope.launch {
                                        runCatching { container.repo.seedBuiltInTemplates() }
                                    }
                                }) {
                                    Text(MemoroStrings.actionRestore)
                                }
                            } else {
                                // All four assignments run in one click handler, so the dialog's
                                // first composition already sees this template's id and texts.
                                TextButton(onClick = {
                                    editingId = tpl.id; name = TextFieldValue(tpl.name); prompt = TextFieldValue(tpl.prompt); editing = true
                                }) { Text(MemoroStrings.memoriesEditAction) }
                                // No local list update is needed: the deletion reaches the screen
                                // through the templates flow.
                                TextButton(onClick = { scope.launch { runCatching { container.repo.deleteTemplate(tpl.id) } } }) {
                                    Text(MemoroStrings.actionDelete)
                                }
                            }
                        }
                    }
                }
            }

            Text(
                MemoroStrings.memoriesFooter,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // A null id plus blank fields opens the dialog in "new" mode, with Save disabled until
            // both fields hold text.
            TextButton(onClick = {
                editingId = null; name = TextFieldValue(""); prompt = TextFieldValue(""); editing = true
            }) { Text(MemoroStrings.memoriesNew) }

            // The catalog heading, cards and hint are all hidden while the catalog is empty,
            // including before the first load finishes.
            if (catalog.isNotEmpty()) {
                Text(
                    MemoroStrings.memoriesCatalog,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                catalog.forEach { recipe ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A recipe without a slug shows a fixed fallback label.
                            Text(recipe.slug ?: "Rezept", style = MaterialTheme.typography.titleSmall)
                            // runCatching wraps only the repository call, so busy is cleared after
                            // success, a false result or an exception alike.
                            Button(enabled = !busy, onClick = {
                                scope.launch {
                                    busy = true
                                    runCatching {
                                        // The card is removed only when subscribing reports true.
                                        // For example, with catalog [a, b], subscribing b with a
                                        // true result leaves [a], while a false result leaves
                                        // both.
                                        if (container.repo.subscribeRecipeAsTemplate(recipe.id)) {
                                            catalog = catalog.filterNot { it.id == recipe.id }
                                        }
                                    }
                                    busy = false
                                }
                            }) { Text(MemoroStrings.memoriesSubscribe) }
                        }
                    }
                }
                Text(
                    MemoroStrings.memoriesCatalogHint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    if (editing) {
        // Trimming is implied by isNotBlank: a name of "   " keeps Save disabled.
        val canSave = name.text.isNotBlank() && prompt.text.isNotBlank()
        // Dismissing by tapping outside or pressing back is ignored while busy.
        AlertDialog(
            onDismissRequest = { if (!busy) editing = false },
            confirmButton = {
                TextButton(
                    enabled = canSave && !busy,
                    onClick = {
                        scope.launch {
                            busy = true
                            // Copied into a local val so the null check can smart-cast it, which
                            // the delegated var cannot do.
                            val id = editingId
                            runCatching {
                                // A non-null id updates that template and a null id creates a new
                                // one. In both cases the change returns through the templates
                                // flow.
                                if (id != null) container.repo.editTemplate(id, name.text, prompt.text)
                                else container.repo.addTemplate(name.text, prompt.text)
                            }.onFailure { error = it.message }
                            busy = false
                            // The dialog closes after both success and failure, and the field
                            // values stay until the next Edit or New click resets them.
                            editing = false
                        }
                    },
                ) { Text(MemoroStrings.actionSave) }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { editing = false }) { Text(MemoroStrings.actionCancel) }
            },
            title = {
                Text(if (editingId == null) MemoroStrings.memoriesNew else MemoroStrings.memoriesEdit)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Single-line entry keeps the name field to one row.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text(MemoroStrings.memoriesName) },
                        placeholder = { Text(MemoroStrings.memoriesNameHint) },
                        singleLine = true,
                    )
                    // Shows at least three rows so longer prompts can be read while editing.
                    OutlinedTextField(
                        value = prompt,
                        onValueChange = { prompt = it },
                        label = { Text(MemoroStrings.memoriesPrompt) },
                        minLines = 3,
                    )
                    Text(
                        MemoroStrings.memoriesPromptHint,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}
