/*
 * Drives audio playback through a MediaController connected asynchronously to PlaybackService, and
 * mirrors player state into a StateFlow of PlaybackUi. Public calls go through withController,
 * which runs them at once when connected or queues them until the connection callback replays them
 * in order. startItem loads a local path or http URL, applies the remembered speed and plays. A
 * PlayerListener and a 250 ms ticker coroutine both feed pushState, and currentPath lets toggle
 * tell a repeat tap from a new item.
 */
package ev.mana.memoro.android.data

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import ev.mana.memoro.android.audio.PlaybackService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The player client side of the session: binds to [PlaybackService] and
 * exposes a UI-facing [PlaybackUi] state via its own [StateFlow].
 */
class AudioPlayer(context: Context) {

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _state = MutableStateFlow(PlaybackUi())
    val state: StateFlow<PlaybackUi> = _state

    private var controller: MediaController? = null
    /**
     * Kept apart from the controller so a speed chosen earlier is reapplied to each new item and
     * kept by stop.
     */
    private var currentSpeed = 1f
    // Calls queued before the controller is connected.
    private val pending = ArrayDeque<(MediaController) -> Unit>()
    private var ticker: Job? = null
    private var currentPath: String? = null

    init {
        val token = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        val future = MediaController.Builder(appContext, token).buildAsync()
        future.addListener(
            {
                // If connecting throws, the callback returns and controller stays null, so queued
                // calls remain pending.
                val connected = runCatching { future.get() }.getOrNull() ?: return@addListener
                controller = connected
                connected.addListener(PlayerListener(connected))
                // Replays queued calls in the order they were made, before the first state push.
                while (pending.isNotEmpty()) pending.removeFirst()(connected)
                pushState(connected)
            },
            ContextCompat.getMainExecutor(appContext),
        )
    }

    private fun withController(block: (MediaController) -> Unit) {
        val c = controller
        if (c != null) block(c) else pending.addLast(block)
    }

    /** Plays [path] — tap again on the same memo pauses/resumes. */
    fun toggle(path: String, title: String = "") = withController { c ->
        if (currentPath == path && c.currentMediaItem != null) {
            // Same path with a loaded item: pause if playing; an ended item is rewound to the
            // start before playing again.
            if (c.isPlaying) c.pause() else {
                if (c.playbackState == Player.STATE_ENDED) c.seekTo(0)
                c.play()
            }
        } else {
            startItem(c, path, title)
        }
    }

    fun play(path: String, title: String = "") = withController { c ->
        startItem(c, path, title)
    }

    private fun startItem(c: MediaController, path: String, title: String) {
        // Paths beginning with http in any case are used as URIs; anything else is treated as a
        // local file.
        val uri = if (path.startsWith("http", ignoreCase = true)) Uri.parse(path)
        else Uri.fromFile(File(path))
        val item = MediaItem.Builder()
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(title.ifBlank { "Sprachmemo" }).setArtist("Memoro").build(),
            )
            .build()
        // Set before pushState so the emitted state carries the new path.
        currentPath = path
        c.setMediaItem(item)
        c.setPlaybackSpeed(currentSpeed)
        c.prepare()
        c.play()
        pushState(c)
        startTicker()
    }

    fun pause() = withController { it.pause() }

    fun resume() = withController { c -> c.play(); startTicker() }

    fun seekTo(ms: Int) = withController { c ->
        val dur = c.duration
        // Clamps to 0..duration; while duration is unknown only the lower bound applies, so -500
        // becomes 0.
        c.seekTo(ms.toLong().coerceIn(0L, if (dur == C.TIME_UNSET) Long.MAX_VALUE else dur))
        pushState(c)
    }

    fun setSpeed(speed: Float) {
        // Stored even before connection, so startItem applies it to later items.
        currentSpeed = speed
        withController { c -> c.setPlaybackSpeed(speed); pushState(c) }
    }

    fun stop() = withController { c ->
        c.stop()
        c.clearMediaItems()
        currentPath = null
        ticker?.cancel()
        // Resets the UI to empty but keeps the chosen speed.
        _state.value = PlaybackUi(speed = currentSpeed)
    }

    private inner class PlayerListener(private val c: MediaController) : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            pushState(c)
            if (isPlaying) startTicker() else ticker?.cancel()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // On end, position is pinned to the duration (0 if unknown) and the ticker stops,
            // instead of calling pushState.
            if (playbackState == Player.STATE_ENDED) {
                ticker?.cancel()
                val dur = c.duration
                _state.value = _state.value.copy(
                    isPlaying = false,
                    positionMs = if (dur == C.TIME_UNSET) 0 else dur.toInt(),
                )
            } else {
                pushState(c)
            }
        }
    }

    /** Polls the position every 250 ms while playing. */
    private fun startTicker() {
        // Cancelling first keeps at most one polling loop running.
        ticker?.cancel()
        ticker = scope.launch {
            while (true) {
                // The loop exits only if the controller is null; otherwise it runs until
                // cancelled, pushing only while playing.
                val c = controller ?: break
                if (c.isPlaying) pushState(c)
                delay(250)
            }
        }
    }

    private fun pushState(c: MediaController) {
        // An unknown duration becomes 0, and negative position or duration is raised to 0.
        val dur = c.duration
        _state.value = PlaybackUi(
            path = currentPath,
            isPlaying = c.isPlaying,
            positionMs = c.currentPosition.toInt().coerceAtLeast(0),
            durationMs = if (dur == C.TIME_UNSET) 0 else dur.toInt().coerceAtLeast(0),
            speed = c.playbackParameters.speed,
        )
    }
}
