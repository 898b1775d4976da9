// Stand-in for the maker's ev.mana.ui library: the TokenStore of ev.mana.core.auth kept in a
// preferences DataStore ("mana-auth").
package ev.mana.ui

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import ev.mana.core.auth.StoredTokens
import ev.mana.core.auth.TokenStore
import kotlinx.coroutines.flow.first

class ManaTokenStore(context: Context) : TokenStore {
    private val store = context.manaPreferences("mana-auth")
    private val accessKey = stringPreferencesKey("access_token")
    private val refreshKey = stringPreferencesKey("refresh_token")
    private val expiresKey = longPreferencesKey("expires_at")
    private val subjectKey = stringPreferencesKey("subject")
    private val emailKey = stringPreferencesKey("email")

    /** Null unless every field is present. */
    override suspend fun read(): StoredTokens? {
        val p = store.data.first()
        return StoredTokens(
            accessToken = p[accessKey] ?: return null,
            refreshToken = p[refreshKey] ?: return null,
            expiresAtMillis = p[expiresKey] ?: return null,
            subject = p[subjectKey] ?: return null,
            email = p[emailKey] ?: return null,
        )
    }

    override suspend fun write(tokens: StoredTokens?) {
        store.edit { p ->
            if (tokens == null) {
                p.clear()
            } else {
                p[accessKey] = tokens.accessToken
                p[refreshKey] = tokens.refreshToken
                p[expiresKey] = tokens.expiresAtMillis
                p[subjectKey] = tokens.subject
                p[emailKey] = tokens.email
            }
        }
    }
}
