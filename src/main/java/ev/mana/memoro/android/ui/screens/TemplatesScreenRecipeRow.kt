/*
 * Draws one catalog recipe as a row with an optional cover thumbnail, its slug and a save button,
 * then refreshes the catalog through reloadCatalog once a save succeeds. The row shares two states
 * with its caller: busy turns the button off while a save runs, and catalog is replaced with the
 * list fetched from the repository.
 */
package ev.mana.memoro.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ev.mana.memoro.android.data.ServerRecipe
import ev.mana.memoro.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.RecipeRow(
    recipe: ServerRecipe,
    scope: CoroutineScope,
    container: AppContainer,
    busy: MutableState<Boolean>,
    catalog: MutableState<List<ServerRecipe>>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read into a local once so the null check covers the exact value handed to AsyncImage.
        val cover = recipe.coverThumbUrl
        if (cover != null) {
            AsyncImage(
                model = cover,
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            // The gap is added only together with the image, so a row without a cover starts its
            // text at the padding edge.
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the text all leftover width, which keeps the button at the end; a null
        // slug shows "Rezept".
        Text(recipe.slug ?: "Rezept", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(
            enabled = !busy.value,
            onClick = {
                scope.launch {
                    busy.value = true
                    // The catalog is reloaded only when subscribing reports success; a false
                    // result or a failure leaves the list unchanged and re-enables the buttons.
                    runCatching { if (container.repo.subscribeRecipeAsTemplate(recipe.id)) reloadCatalog(container, catalog) }
                    // Reached whether the call returned true, returned false or threw, because
                    // runCatching catches the exception.
                    busy.value = false
                }
            },
        ) { Text("Speichern") }
    }
}

/** Reloads the recipes of the catalog that are not yet saved as templates. */
internal suspend fun reloadCatalog(container: AppContainer, catalog: MutableState<List<ServerRecipe>>) {
    // Replaces the whole list, so any composable that reads catalog recomposes; a thrown exception
    // reaches the caller, which in RecipeRow is caught by runCatching.
    catalog.value = container.repo.templateCatalog()
}
