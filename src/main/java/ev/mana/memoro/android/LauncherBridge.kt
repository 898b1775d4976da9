package ev.mana.memoro.android

import android.content.Context
import android.content.Intent

/**
 * Tells the Mana Launcher that a memo is done.
 *
 * Optional: with no Launcher installed the broadcast simply has no receiver. That's
 * why we broadcast without checking availability and isolate errors ([runCatching]).
 */
object LauncherBridge {

    const val ACTION_MEMO_DONE = "ev.mana.memoro.MEMO_DONE"

    /**
     * The receiver reads the extras under these exact keys.
     */
    const val EXTRA_MEMO_ID = "memoId"
    const val EXTRA_HEADLINE = "headline"

    private const val LAUNCHER_PACKAGE = "ev.mana.launcher"

    /**
     * Broadcasts that a memo is ready, explicitly addressed at the Launcher package
     * so that no other app receives it.
     */
    fun notifyMemoDone(context: Context, memoId: String, headline: String?) {
        // A null headline is sent as an empty string, so the extra is always present.
        val intent = Intent(ACTION_MEMO_DONE)
            .setPackage(LAUNCHER_PACKAGE)
            .putExtra(EXTRA_MEMO_ID, memoId)
            .putExtra(EXTRA_HEADLINE, headline ?: "")
        // Send failures are swallowed; callers never see an exception.
        runCatching { context.sendBroadcast(intent) }
    }
}
