/*
 * Builds and wires the app's long-lived services around one shared HTTP client, one token store
 * and one Room database. Each network client takes its base host from a JVM system property,
 * falling back to a fixed default. Property initializers and init blocks run top to bottom. So the
 * auth client exists before the clients that take it, theme-pass sync starts before the database
 * is built, and template seeding starts only after the repository exists. Both background jobs run
 * in the given scope.
 */
package ev.mana.memoro.android.di

import android.content.Context
import androidx.room.Room
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.AuthenticatedApi
import ev.mana.core.net.manaHttpClient
import ev.mana.core.services.AccountClient
import ev.mana.core.services.CreditsClient
import ev.mana.core.services.FeedbackClient
import ev.mana.memoro.android.LauncherBridge
import ev.mana.memoro.android.data.AudioPlayer
import ev.mana.memoro.android.data.AudioRecorder
import ev.mana.memoro.android.data.GroupSessionClient
import ev.mana.memoro.android.data.MIGRATION_1_2
import ev.mana.memoro.android.data.MIGRATION_2_3
import ev.mana.memoro.android.data.MIGRATION_3_4
import ev.mana.memoro.android.data.MIGRATION_4_5
import ev.mana.memoro.android.data.MIGRATION_5_6
import ev.mana.memoro.android.data.MemoDatabase
import ev.mana.memoro.android.data.MemoRepository
import ev.mana.memoro.android.data.MemoroClient
import ev.mana.memoro.android.data.OnDeviceAssist
import ev.mana.memoro.android.data.OnDeviceTranscriber
import ev.mana.memoro.android.data.SettingsStore
import ev.mana.tokens.ManaTheme
import ev.mana.ui.ManaAvatarImageStore
import ev.mana.ui.ManaThemeStore
import ev.mana.ui.ManaTokenStore
import ev.mana.ui.ThemePassClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppContainer(context: Context, val scope: CoroutineScope) {
    /**
     * Keeping the application context rather than the passed one stops the container from holding
     * an Activity alive.
     */
    private val appContext: Context = context.applicationContext

    private val http: HttpClient = manaHttpClient(OkHttp.create())

    /** Token store backed by [ManaTokenStore]. */
    val tokenStore: TokenStore = ManaTokenStore(appContext)

    /**
     * Declared before the other clients because they take it as a constructor argument.
     */
    val auth = AuthClient(http, url("memoro.auth.url", AUTH_URL), tokenStore)
    val client = MemoroClient(http, url("memoro.api.url", API_URL), auth)
    /**
     * Shares the API host key with the memo client, so overriding memoro.api.url moves both.
     */
    val groupSessions = GroupSessionClient(http, url("memoro.api.url", API_URL), auth)

    // One bearer-injecting client for credits / account.
    private val authApi = AuthenticatedApi(http, auth)
    val credits = CreditsClient(authApi, url("memoro.credits.url", CREDITS_URL))
    val account = AccountClient(authApi)
    /**
     * Any failure while reading the version name yields null instead of aborting container
     * construction.
     */
    val feedback = FeedbackClient(http, auth, "memoro", try {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
    } catch (e: Throwable) {
        null
    })

    // Avatar + theme store.
    val avatarStore = ManaAvatarImageStore(http, auth)
    val settings = SettingsStore(appContext)
    val themeStore = ManaThemeStore(appContext, "memoro", ManaTheme.LUME.id)

    /** Cross-app theme-pass client; the theme store syncs from it at start. */
    val themePass = ThemePassClient(http, auth)

    init {
        // Both themeStore and themePass are declared above this block, so they are initialized
        // when it runs.
        scope.launch { themeStore.syncThemePass(themePass) }
    }
    /**
     * The migrations step the schema one version at a time, from 1 up to 6.
     */
    private val db = Room.databaseBuilder(appContext, MemoDatabase::class.java, "memoro.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
        .build()
    val onDevice = OnDeviceAssist(appContext, http)

    /** On-device speech-to-text. */
    val onDeviceStt = OnDeviceTranscriber(appContext, http)
    /**
     * The trailing lambda gets a finished memo's id and title and passes them, with the
     * application context, to the launcher bridge.
     */
    val repo = MemoRepository(
        db.dao(),
        client,
        auth,
        settings,
        scope,
        db.templateDao(),
        db.localMemoryDao(),
        onDeviceStt,
        onDevice,
    ) { id, title -> LauncherBridge.notifyMemoDone(appContext, id, title) }

    // Seed the built-in templates; failures are ignored.
    init {
        // runCatching keeps a seeding failure from reaching the scope; the block must follow repo
        // so repo is initialized.
        scope.launch { runCatching { repo.seedBuiltInTemplates() } }
    }
    val recorder = AudioRecorder(appContext)
    val player = AudioPlayer(appContext)

    companion object {
        const val API_URL = "https://api.service.example"
        const val AUTH_URL = "https://login.service.example"
        const val CREDITS_URL = "https://billing.service.example"

        /** The fixed host, unless the JVM system property [key] points it elsewhere. */
        private fun url(key: String, default: String): String = System.getProperty(key) ?: default
    }

    /**
     * Asks the auth server to start a password reset for [email]. Returns true on
     * success.
     */
    suspend fun requestPasswordReset(email: String, redirectTo: String): Boolean = runCatching {
        // runCatching catches every exception, cancellation included, and reports it as false.
        auth.requestPasswordReset(email, redirectTo)
    }.isSuccess
}
