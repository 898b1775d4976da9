// Stand-in for the maker's ev.mana.ui library: shared building blocks of the maker's apps (navigation
// host, top bar, headers, cards, account button).
package ev.mana.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import ev.mana.core.auth.AuthClient

/** The app's NavHost with string routes. */
@Composable
fun ManaNavHost(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
    builder: NavGraphBuilder.() -> Unit,
) {
    NavHost(navController = navController, startDestination = startDestination, modifier = modifier, builder = builder)
}

/** Title bar with a back button ("Zurück"). Window insets are left to the surrounding Scaffold. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManaTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
            }
        },
        windowInsets = WindowInsets(0, 0, 0, 0),
    )
}

/** Large screen title at the top of a list. */
@Composable
fun ManaScreenHeader(
    title: String,
    color: Color = MaterialTheme.colorScheme.onBackground,
    horizontalPadding: Dp = 4.dp,
    topPadding: Dp = 16.dp,
) {
    Text(
        title,
        color = color,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().padding(start = horizontalPadding, end = horizontalPadding, top = topPadding, bottom = 4.dp),
    )
}

/** A list card; [selected] tints it and draws a primary outline. */
@Composable
fun ManaCard(selected: Boolean = false, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) scheme.primaryContainer else scheme.surfaceContainer,
        ),
        border = if (selected) BorderStroke(2.dp, scheme.primary) else null,
    ) {
        Box(Modifier.padding(16.dp)) { content() }
    }
}

/** The pin mark on a pinned item. */
@Composable
fun ManaPinnedGlyph(
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
) {
    Icon(Icons.Filled.PushPin, contentDescription = "angepinnt", modifier = modifier.size(size), tint = tint)
}

/**
 * A list section header with an opaque background (fit for sticky headers). A [collapsible] one is
 * clickable as a whole and shows an expand/collapse icon.
 */
@Composable
fun ManaSectionHeader(
    title: String,
    collapsible: Boolean = false,
    expanded: Boolean = true,
    onToggle: () -> Unit = {},
) {
    Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = (if (collapsible) Modifier.clickable(onClick = onToggle) else Modifier)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            if (collapsible) {
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "Einklappen" else "Ausklappen",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Round account button ("Konto"): the avatar picture or initials while signed in, a person icon
 * while signed out.
 */
@Composable
fun ManaAccountAvatarButton(
    auth: AuthClient,
    avatarStore: ManaAvatarImageStore,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // The session gives the initials at once; the avatar (with its picture) may take a request.
    val session by auth.session.collectAsState(initial = null)
    val avatar by avatarStore.avatar.collectAsState(initial = null)
    val bytes = avatar?.takeIf { it.email == session?.email }?.image
    val picture = remember(bytes) {
        bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
    }
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        modifier = modifier.size(size).semantics { contentDescription = "Konto" },
    ) {
        Box(contentAlignment = Alignment.Center) {
            val s = session
            when {
                s == null -> Icon(Icons.Filled.Person, contentDescription = null)
                picture != null -> Image(
                    picture,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                )
                else -> Text(
                    ManaAvatarImageStore.initialsOf(s.email),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = (size.value * 0.38f).sp,
                )
            }
        }
    }
}
