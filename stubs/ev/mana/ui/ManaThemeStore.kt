// Stand-in for the maker's ev.mana.ui library: the per-app appearance (mode and colour world) kept in
// a preferences DataStore ("mana-theme-<appKey>"), synced from the theme pass.
package ev.mana.ui

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import ev.mana.tokens.ManaTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

enum class ManaThemeMode(val id: String, val label: String) {
    SYSTEM("system", "System"),
    LIGHT("light", "Hell"),
    DARK("dark", "Dunkel");

    companion object {
        fun fromId(id: String?): ManaThemeMode? = entries.firstOrNull { it.id == id }
    }
}

class ManaThemeStore(context: Context, appKey: String, private val defaultThemeId: String) {
    private val store = context.manaPreferences("mana-theme-$appKey")
    private val modeKey = stringPreferencesKey("mode")
    private val themeKey = stringPreferencesKey("theme")

    /** Unset or unknown values read as [ManaThemeMode.SYSTEM]. */
    val mode: Flow<ManaThemeMode> = store.data
        .map { ManaThemeMode.fromId(it[modeKey]) ?: ManaThemeMode.SYSTEM }
        .distinctUntilChanged()

    val themeId: Flow<String> = store.data.map { it[themeKey] ?: defaultThemeId }.distinctUntilChanged()

    /** The chosen colour world; an unknown id falls back to the default one, then to LUME. */
    val theme: Flow<ManaTheme> = themeId.map { ManaTheme.fromId(it) ?: ManaTheme.fromId(defaultThemeId) ?: ManaTheme.LUME }

    suspend fun setMode(mode: ManaThemeMode) {
        store.edit { it[modeKey] = mode.id }
    }

    suspend fun setThemeId(id: String) {
        store.edit { it[themeKey] = id }
    }

    /**
     * Takes over the theme pass's colour world and mode. Without a pass, or when the request fails,
     * nothing changes; failures are not thrown, since this runs unattended at start.
     */
    suspend fun syncThemePass(client: ThemePassClient) {
        val pass = try {
            client.fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        ManaTheme.fromId(pass.themeId)?.let { setThemeId(it.id) }
        ManaThemeMode.fromId(pass.mode)?.let { setMode(it) }
    }
}
