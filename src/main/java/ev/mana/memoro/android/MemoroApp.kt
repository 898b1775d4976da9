package ev.mana.memoro.android

import android.app.Application
import ev.mana.memoro.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers

/** The Application: holds the app-wide [AppContainer] and the scope its background work runs in. */
class MemoroApp : Application() {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val container by lazy { AppContainer(this, appScope) }
}
