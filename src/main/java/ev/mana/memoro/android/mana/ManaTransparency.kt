/*
 * Holds a fixed, untranslated list of credits for the projects and services the app uses, and
 * renders it as a collapsible section in Jetpack Compose. The entry list and the ordered section
 * table are joined only when the section is drawn: for each section key, the entries with a
 * matching category are picked out and shown under that section's heading, in their list order.
 * Tapping the header flips a local expanded flag, and tapping an entry that has a URL opens it
 * through the platform URI handler. Entries whose category has no row in the section table are
 * never displayed.
 */
package ev.mana.memoro.android.mana

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Danke & Transparenz — Liste der offenen Projekte und Dienste, auf denen die App läuft.
 * Pure Daten, nicht übersetzte UI-Strings.
 */
const val MANA_TRANSPARENZ_INTRO: String =
    "memoro ist quelloffen (AGPL-3.0). Danke an die offenen Projekte, auf denen die App steht — " +
        "hier liegt offen, worauf sie läuft."

/**
 * Entries keep their order here within each category, because the section loop filters without
 * sorting. A category string must match a key in the section table for the entry to appear at all.
 * An entry with a null description shows its why text instead, as the last entry does.
 */
val MANA_TRANSPARENZ_ENTRIES: List<ManaCredit> = listOf(
    ManaCredit(
        category = "framework",
        name = "Jetpack Compose",
        description = "UI-Toolkit der Android-Apps",
        license = "Apache-2.0",
        url = "https://developer.android.com/jetpack/compose",
        why = null,
    ),
    ManaCredit(
        category = "framework",
        name = "Kotlin",
        description = "Sprache der Android-Apps",
        license = "Apache-2.0",
        url = "https://kotlinlang.org",
        why = null,
    ),
    ManaCredit(
        category = "library",
        name = "AndroidX / Jetpack",
        description = "Compose, Lifecycle, Activity, Navigation, Core.",
        license = "Apache-2.0",
        url = "https://developer.android.com/jetpack",
        why = null,
    ),
    ManaCredit(
        category = "library",
        name = "Coil",
        description = "Bild-Laden.",
        license = "Apache-2.0",
        url = "https://coil-kt.github.io/coil/",
        why = null,
    ),
    ManaCredit(
        category = "library",
        name = "DataStore",
        description = "Einstellungen.",
        license = "Apache-2.0",
        url = "https://developer.android.com/topic/libraries/architecture/datastore",
        why = null,
    ),
    ManaCredit(
        category = "library",
        name = "Glance",
        description = "Home-Widgets & Quick-Tile.",
        license = "Apache-2.0",
        url = "https://developer.android.com/jetpack/androidx/releases/glance",
        why = null,
    ),
    ManaCredit(
        category = "library",
        name = "Ktor",
        description = "Upload-/API-Client (Multipart).",
        license = "Apache-2.0",
        url = "https://ktor.io",
        why = null,
    ),
    ManaCredit(
        category = "library",
        name = "mana-kotlin (core · ui)",
        description = "Eigene geteilte mana-Bausteine (Auth, UI). Aufnahme läuft on-device.",
        license = "AGPL-3.0",
        url = "https://git.verein.example/entwickler",
        why = null,
    ),
    ManaCredit(
        category = "library",
        name = "Room",
        description = "Lokale Memo-Datenbank.",
        license = "Apache-2.0",
        url = "https://developer.android.com/training/data-storage/room",
        why = null,
    ),
    ManaCredit(
        category = "infra",
        name = "mana-Sprachserver (selbst gehostet)",
        description = "Audio-Upload (mana-media) und die Transkription (STT, eigene GPU) laufen auf vereinseigenen Servern.",
        license = "AGPL-3.0",
        url = "https://verein.example",
        why = null,
    ),
    ManaCredit(
        category = "saas-exception",
        name = "Azure Speech (STT-Fallback)",
        description = null,
        license = "proprietär",
        url = "https://azure.microsoft.com/products/ai-services/ai-speech",
        why = "Optionaler Cloud-Transkriptions-Fallback — datenschutz-gegated und standardmäßig AUS; Standard ist die self-hosted Transkription. Siehe COMPLIANCE.md.",
    ),
)

// Reihenfolge und Überschriften der Kategorien in der Anzeige.
private val MANA_TRANSPARENZ_SECTIONS: List<Pair<String, String>> = listOf(
    "framework" to "Frameworks",
    "library" to "Bibliotheken",
    "infra" to "Dienste (selbst gehostet)",
    "saas-exception" to "Bewusst externe Dienste",
)

/**
 * Apart from the expanded flag this composable holds no state, and its content is read from the
 * top-level constants on every recomposition.
 */
@Composable
fun ManaTransparencySection() {
    // The handler is read here during composition because the click lambdas below run outside
    // composition, where a CompositionLocal cannot be read.
    val uriHandler = LocalUriHandler.current
    // Starts collapsed. remember keeps the flag across recompositions, but it resets when the
    // section leaves composition, and it is not kept across configuration changes because
    // rememberSaveable is not used.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The whole header row toggles the section, not just the arrow. Because clickable comes
        // before padding, the padded area also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all remaining width, which pushes the arrow to the right
            // edge.
            Text(
                text = "Danke & Transparenz",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = if (expanded) "▾" else "▸",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The intro and all sections are composed only while expanded, so the collapsed state does
        // no filtering work.
        if (expanded) {
            Text(
                text = MANA_TRANSPARENZ_INTRO,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // Looping over the section table rather than the entries fixes the heading order and
            // drops unknown categories. For example, "framework" selects Compose and Kotlin, which
            // appear under "Frameworks" before any library.
            MANA_TRANSPARENZ_SECTIONS.forEach { (categoryKey, categoryTitle) ->
                val entries = MANA_TRANSPARENZ_ENTRIES.filter { it.category == categoryKey }
                // Leaves out the heading of a category with no entries, so no empty title appears.
                // return@forEach exits only the current lambda call, so it works like continue.
                if (entries.isEmpty()) return@forEach
                Text(
                    text = categoryTitle,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                )
                entries.forEach { credit ->
                    val linked = credit.url != null
                    // Clicks are disabled when url is null, so an entry without a link has no
                    // click behaviour.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = linked) {
                                // The url is checked for null again inside the lambda instead of
                                // relying on the captured linked flag.
                                credit.url?.let { uriHandler.openUri(it) }
                            }
                            .padding(vertical = 6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                text = credit.name,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                            // The license goes on the same row after a middle dot, for example
                            // "Kotlin  ·  Apache-2.0". With a null license the name stands alone.
                            credit.license?.let {
                                Text(
                                    text = "  ·  $it",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        (credit.description ?: credit.why)?.let {
                            // Shows the description, or the why text when the description is null,
                            // as for the Azure Speech fallback entry. If both are null, no second
                            // line is drawn.
                            Text(
                                text = it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}
