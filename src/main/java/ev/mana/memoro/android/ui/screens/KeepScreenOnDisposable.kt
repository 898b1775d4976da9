/*
 * Effect result that clears the view's keep-screen-on flag when the Compose effect leaves
 * composition.
 */
package ev.mana.memoro.android.ui.screens

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
