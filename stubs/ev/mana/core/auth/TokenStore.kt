// Stand-in for the maker's ev.mana.core.auth library: the token persistence contract that AuthClient
// writes through (implemented by ev.mana.ui.ManaTokenStore).
package ev.mana.core.auth

/** One signed-in session as persisted: tokens, when the access token runs out, and who it is. */
data class StoredTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMillis: Long,
    val subject: String,
    val email: String,
)

interface TokenStore {
    /** The persisted session, or null when signed out. */
    suspend fun read(): StoredTokens?

    /** Persists [tokens]; null clears the session. */
    suspend fun write(tokens: StoredTokens?)
}
