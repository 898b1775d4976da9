// Stand-in for the maker's sign-in, credits, feedback and theme-pass servers: accounts, tokens,
// password resets, credits and received feedback, all in memory. The Memoro API stand-in checks the
// tokens issued here (userFor) and bills against the credits (spendCredits).
package ev.mana.standin

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class StandInBackend(private val accessTokenTtlMillis: Long = 15 * 60_000L) {

    /** A refused request: [status] is the HTTP status to answer, the message is shown to the user. */
    class Refused(val status: Int, message: String) : Exception(message)

    class Session(
        val accessToken: String,
        val refreshToken: String,
        val expiresInSeconds: Long,
        val userId: String,
        val email: String,
    )

    data class Feedback(val userId: String?, val appName: String, val appVersion: String?, val message: String)

    class Avatar(val bytes: ByteArray, val contentType: String)

    private class Account(val id: String, val email: String, var salt: String, var passwordHash: String) {
        var credits = 0
        var avatar: Avatar? = null
    }

    private class Grant(val userId: String, val expiresAtMillis: Long)

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>() // by normalized e-mail
    private val accessTokens = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, String>() // token -> user id
    private val resetTokens = HashMap<String, String>() // e-mail -> token
    private val received = ArrayList<Feedback>()

    fun register(email: String, password: String): Session = synchronized(lock) {
        val key = normalize(email)
        if (!key.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Refused(400, "Bitte eine gültige E-Mail-Adresse angeben.")
        checkPassword(password)
        if (key in accounts) throw Refused(409, "Diese E-Mail-Adresse ist bereits registriert.")
        val salt = token()
        val account = Account(UUID.randomUUID().toString(), key, salt, hash(salt, password))
        accounts[key] = account
        issue(account)
    }

    fun signIn(email: String, password: String): Session = synchronized(lock) {
        val account = accounts[normalize(email)]
        if (account == null || account.passwordHash != hash(account.salt, password)) {
            throw Refused(401, "E-Mail oder Passwort ist falsch.")
        }
        issue(account)
    }

    /** A new access token for a valid refresh token; the refresh token stays valid. */
    fun refresh(refreshToken: String): Session = synchronized(lock) {
        val userId = refreshTokens[refreshToken] ?: throw Refused(401, "Sitzung abgelaufen. Bitte erneut anmelden.")
        val account = accountById(userId) ?: throw Refused(401, "Konto nicht gefunden.")
        issue(account, refreshToken)
    }

    /** Revokes the given refresh token and the bearer's access token. */
    fun signOut(refreshToken: String?, authorizationHeader: String?) = synchronized(lock) {
        refreshToken?.let { refreshTokens.remove(it) }
        bearer(authorizationHeader)?.let { accessTokens.remove(it) }
        Unit
    }

    /** "Mails" a reset token for a known e-mail; an unknown one gets the same answer and no token. */
    fun requestPasswordReset(email: String) = synchronized(lock) {
        val key = normalize(email)
        if (key in accounts) resetTokens[key] = token()
    }

    /** Sets the new password; the token works once. */
    fun confirmPasswordReset(token: String, newPassword: String) = synchronized(lock) {
        val key = resetTokens.entries.firstOrNull { it.value == token }?.key
            ?: throw Refused(400, "Der Link ist ungültig oder abgelaufen.")
        checkPassword(newPassword)
        val account = accounts.getValue(key)
        account.salt = token()
        account.passwordHash = hash(account.salt, newPassword)
        resetTokens.remove(key)
        Unit
    }

    /** The user id for "Bearer <access token>" of a live token, else null. */
    fun userFor(authorizationHeader: String?): String? = synchronized(lock) {
        val token = bearer(authorizationHeader) ?: return null
        val grant = accessTokens[token] ?: return null
        if (System.currentTimeMillis() >= grant.expiresAtMillis) {
            accessTokens.remove(token)
            return null
        }
        grant.userId
    }

    fun emailOf(userId: String): String? = synchronized(lock) { accountById(userId)?.email }

    fun balance(userId: String): Int = synchronized(lock) { accountById(userId)?.credits ?: 0 }

    /** Takes [amount] credits; false (and nothing taken) when the balance is too low. */
    fun spendCredits(userId: String, amount: Int): Boolean = synchronized(lock) {
        require(amount >= 0) { "amount < 0" }
        val account = accountById(userId) ?: return false
        if (account.credits < amount) return false
        account.credits -= amount
        true
    }

    /** Only tests grant credits; billing here is never paid. */
    fun grantCredits(email: String, amount: Int) = synchronized(lock) {
        require(amount > 0) { "amount <= 0" }
        val account = accounts[normalize(email)] ?: throw IllegalArgumentException("Kein Konto für $email")
        account.credits += amount
    }

    /** The last reset token "mailed" to [email], null when none is open. */
    fun resetTokenFor(email: String): String? = synchronized(lock) { resetTokens[normalize(email)] }

    fun receiveFeedback(userId: String?, appName: String, appVersion: String?, message: String) = synchronized(lock) {
        if (message.isBlank()) throw Refused(400, "Die Nachricht ist leer.")
        received += Feedback(userId, appName, appVersion, message)
        Unit
    }

    val feedback: List<Feedback> get() = synchronized(lock) { received.toList() }

    class ThemePass(val themeId: String, val mode: String?)

    private val passAsks = ArrayList<String>()

    /** The users whose theme pass was asked for, oldest first. */
    val themePassAsks: List<String> get() = synchronized(lock) { passAsks.toList() }

    /** The theme pass of [userId]: none is sold here, so always null ("no pass"). */
    fun themePassFor(userId: String): ThemePass? = synchronized(lock) { passAsks += userId; null }

    fun avatarOf(userId: String): Avatar? = synchronized(lock) { accountById(userId)?.avatar }

    fun setAvatar(userId: String, avatar: Avatar) = synchronized(lock) {
        accountById(userId)?.avatar = avatar
    }

    private fun issue(account: Account, refreshToken: String = token()): Session {
        val access = token()
        accessTokens[access] = Grant(account.id, System.currentTimeMillis() + accessTokenTtlMillis)
        refreshTokens[refreshToken] = account.id
        return Session(access, refreshToken, accessTokenTtlMillis / 1000, account.id, account.email)
    }

    private fun accountById(userId: String): Account? = accounts.values.firstOrNull { it.id == userId }

    private fun checkPassword(password: String) {
        if (password.length < 6) throw Refused(400, "Das Passwort muss mindestens 6 Zeichen haben.")
    }

    private fun bearer(header: String?): String? =
        header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    private fun normalize(email: String) = email.trim().lowercase()

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })

    private fun hash(salt: String, password: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()))
}
