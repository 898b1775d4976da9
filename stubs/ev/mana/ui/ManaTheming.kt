// Stand-in for the maker's ev.mana.ui library: the app-wide Material 3 theme, built from the colour
// world and mode kept in a ManaThemeStore.
package ev.mana.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import ev.mana.tokens.ManaTheme

/** Follows the store: a new mode or colour world recolours the whole app at once. */
@Composable
fun ManaThemedApp(themeStore: ManaThemeStore, content: @Composable () -> Unit) {
    val mode by themeStore.mode.collectAsState(initial = ManaThemeMode.SYSTEM)
    val theme by themeStore.theme.collectAsState(initial = ManaTheme.LUME)
    val dark = when (mode) {
        ManaThemeMode.SYSTEM -> isSystemInDarkTheme()
        ManaThemeMode.LIGHT -> false
        ManaThemeMode.DARK -> true
    }
    val scheme = remember(theme, dark) { manaColorScheme(Color(theme.seed), dark) }
    MaterialTheme(colorScheme = scheme) {
        Surface(Modifier.fillMaxSize(), color = scheme.background) { content() }
    }
}

/** Accent roles from the seed; surfaces are neutral with a trace of it. */
internal fun manaColorScheme(seed: Color, dark: Boolean): ColorScheme {
    fun on(c: Color) = if (c.luminance() > 0.4f) Color(0xFF1A1A1A) else Color.White
    val muted = lerp(seed, Color(0xFF808080), 0.45f)
    return if (dark) {
        val primary = lerp(seed, Color.White, 0.25f)
        val container = lerp(seed, Color.Black, 0.55f)
        val secondary = lerp(muted, Color.White, 0.3f)
        val secondaryContainer = lerp(muted, Color.Black, 0.6f)
        val background = lerp(Color(0xFF121212), seed, 0.04f)
        darkColorScheme(
            primary = primary, onPrimary = on(primary),
            primaryContainer = container, onPrimaryContainer = lerp(seed, Color.White, 0.8f),
            secondary = secondary, onSecondary = on(secondary),
            secondaryContainer = secondaryContainer, onSecondaryContainer = lerp(muted, Color.White, 0.8f),
            background = background, surface = background,
            surfaceContainer = lerp(Color(0xFF1E1E1E), seed, 0.06f),
            surfaceTint = primary,
        )
    } else {
        val primary = lerp(seed, Color.Black, 0.1f)
        val container = lerp(seed, Color.White, 0.75f)
        val secondary = lerp(muted, Color.Black, 0.2f)
        val secondaryContainer = lerp(muted, Color.White, 0.8f)
        val background = lerp(Color.White, seed, 0.03f)
        lightColorScheme(
            primary = primary, onPrimary = on(primary),
            primaryContainer = container, onPrimaryContainer = lerp(seed, Color.Black, 0.65f),
            secondary = secondary, onSecondary = on(secondary),
            secondaryContainer = secondaryContainer, onSecondaryContainer = lerp(muted, Color.Black, 0.65f),
            background = background, surface = background,
            surfaceContainer = lerp(Color(0xFFF3F3F3), seed, 0.06f),
            surfaceTint = primary,
        )
    }
}
