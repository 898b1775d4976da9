package ev.mana.memoro.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import ev.mana.memoro.android.data.AudioRecorder

/**
 * Disposal runs when the DisposableEffect's keys change or it leaves composition.
 */
internal class RecorderDiscardDisposable(private val recorder: AudioRecorder) : DisposableEffectResult {
    override fun dispose() {
        // Leaving the effect discards the recorder's current recording.
        recorder.discard()
    }
}
