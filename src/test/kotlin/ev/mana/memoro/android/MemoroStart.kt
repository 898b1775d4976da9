package ev.mana.memoro.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/**
 * The start command (README): runs the app in Robolectric as a phone would, against the stand-in servers,
 * and prints the texts on the screen. Not a test; run it by name. System properties:
 * `memoro.link` (a deep-link URI), `memoro.memo` (a memo id for the memo extra), `memoro.record=true`
 * (the start-recording extra), `memoro.taps` (texts or content descriptions to tap one after another,
 * separated by `|`). The microphone hears a tone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // each screen's rows on the screen, so taps land inside the window
class MemoroStart {
    @get:Rule val standIns = StandIns()
    // Effects on the main thread, as in the app (the default test dispatcher resumes them on the I/O's thread).
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        val app = standIns.app
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedTone()
        val intent = System.getProperty("memoro.link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setClassName(app, MainActivity::class.java.name)
        System.getProperty("memoro.memo")?.let { intent.putExtra(MainActivity.EXTRA_MEMO_ID, it) }
        if (System.getProperty("memoro.record") == "true") intent.putExtra(MainActivity.EXTRA_START_RECORDING, true)
        ActivityScenario.launch<MainActivity>(intent).use {
            settle()
            System.getProperty("memoro.taps")?.split('|')?.filter { it.isNotBlank() }?.forEach { text ->
                (compose.onAllNodesWithText(text).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                    ?: compose.onAllNodesWithContentDescription(text))[0].performClick()
                settle()
            }
            println("---- screen ----")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it, 0) }
            println("----------------")
        }
    }

    /** Lets the services, the main looper and the test clock run for a while, as a phone's would. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            standIns.runStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            compose.mainClock.advanceTimeBy(16)
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun printTexts(node: SemanticsNode, depth: Int) {
        val texts = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        if (texts.isNotEmpty()) println("  ".repeat(depth) + texts.joinToString(" "))
        node.children.forEach { printTexts(it, depth + if (texts.isEmpty()) 0 else 1) }
    }
}

/** The microphone (Robolectric's AudioRecord source) hears a 220 Hz tone. */
fun feedTone() {
    var t = 0
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in off until off + n) a[i] = (12000 * sin(t++ * 2 * PI * 220 / 16000)).toInt().toShort()
                return n
            }
        }
    }
}
