package ru.privelor.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs

/**
 * MainActivity started under Robolectric against the stand-in server, read and driven the way a
 * user does: by the texts its Compose screen shows. Time runs on the paused main looper's clock;
 * the server's answers come on other threads, so waits are bounded in real time.
 */
class AuraScreen private constructor(val activity: MainActivity) {
    private val looper = shadowOf(Looper.getMainLooper())

    val prefs: AuraPrefs get() = AuraPrefs(activity)

    private fun composeView(): ViewRootForTest? {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    private fun root(): SemanticsNode = checkNotNull(composeView()) { "no Compose view" }.semanticsOwner.unmergedRootSemanticsNode

    private fun nodes(): List<SemanticsNode> = buildList {
        fun walk(node: SemanticsNode) {
            add(node)
            node.children.forEach(::walk)
        }
        walk(root())
    }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and description on screen, in the tree's order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    /** Lets [ms] pass on the app's clock; Compose lays out what changed (nothing draws here). */
    fun idle(ms: Long = 16) {
        looper.idleFor(Duration.ofMillis(ms))
        composeView()?.measureAndLayoutForTest()
    }

    /** Runs the app until [probe] gives a value; fails with what the screen shows. */
    fun <T : Any> waitUntil(what: String, timeoutMs: Long = 20_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "waited for $what; the screen shows ${texts()}" }
            idle(50)
            Thread.sleep(5)
        }
    }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** The text on screen that reads exactly [text], with its styles. */
    fun styled(text: String): AnnotatedString? =
        nodes().firstNotNullOfOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.firstOrNull { it.text == text } }

    fun waitFor(text: String, timeoutMs: Long = 20_000) {
        waitUntil("\"$text\"", timeoutMs) { true.takeIf { shows(text) } }
    }

    /** The nearest node at or above the one showing [text] that offers [has]; null while it is disabled. */
    private fun actionable(text: String, topmost: Boolean = false, has: (SemanticsNode) -> Boolean): SemanticsNode? {
        val showing = nodes().filter { n -> n.words().any { it == text } }
        val node = (if (topmost) showing.lastOrNull() else showing.firstOrNull()) ?: return null
        val target = generateSequence(node) { it.parent }.firstOrNull(has) ?: return null
        return target.takeIf { SemanticsProperties.Disabled !in it.config }
    }

    /** Taps what shows [text] once it is there and enabled; [topmost] takes the one drawn last, over the others. */
    fun click(text: String, topmost: Boolean = false) {
        val node = waitUntil("a tappable \"$text\"") { actionable(text, topmost) { SemanticsActions.OnClick in it.config } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** A finger's tap at the start of what shows [text], for what reads the touch itself. */
    fun tap(text: String) {
        val bounds = waitUntil("\"$text\"") { nodes().firstOrNull { n -> n.words().any { it == text } } }.boundsInWindow
        val view = activity.window.decorView
        val at = android.os.SystemClock.uptimeMillis()
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach { action ->
            android.view.MotionEvent.obtain(at, at + 40, action, bounds.left + 2f, bounds.center.y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        }
        idle()
    }

    /** A slow finger drag over half the screen's width, across its middle. */
    fun swipeRight() {
        val view = activity.window.decorView
        val (y, start) = view.height / 2f to android.os.SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) = android.view.MotionEvent.obtain(start, start + step * 20L, action, 20f + view.width * step / 20f, y, 0)
            .also { view.dispatchTouchEvent(it); it.recycle() }
        send(android.view.MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { send(android.view.MotionEvent.ACTION_MOVE, it); idle(20) }
        send(android.view.MotionEvent.ACTION_UP, 10)
        idle(600)
    }

    /** Holds a finger on what shows [text] (its long-press action). */
    fun longClick(text: String) {
        val node = waitUntil("a long-pressable \"$text\"") { actionable(text) { SemanticsActions.OnLongClick in it.config } }
        node.config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    /** Scrolls the list holding what shows [text] by [dy] px (negative: towards its start). */
    fun scroll(text: String, dy: Float) {
        val node = waitUntil("a scrollable \"$text\"") { actionable(text) { SemanticsActions.ScrollBy in it.config } }
        node.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
        idle(100)
    }

    /** Brings item [index] of the list holding what shows [text] into view. */
    fun scrollToIndex(text: String, index: Int) {
        val node = waitUntil("a list with \"$text\"") { actionable(text) { SemanticsActions.ScrollToIndex in it.config } }
        node.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        idle(100)
    }

    /** Moves the [nth] slider on screen to [value]. */
    fun slide(nth: Int, value: Float) {
        val node = waitUntil("slider $nth") { nodes().filter { SemanticsActions.SetProgress in it.config }.getOrNull(nth) }
        node.config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle()
    }

    /** Types [value] into the field labelled or showing [label]. */
    fun type(label: String, value: String) {
        val node = waitUntil("a field \"$label\"") { actionable(label) { SemanticsActions.SetText in it.config } }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Ends the session the way a closed app does, so no socket outlives the test. */
    fun close() {
        if (prefs.hasSession) (activity.application as AuraApplication).messenger().stop()
    }

    companion object {
        /**
         * The main thread keeps its Choreographer, and Compose's dispatcher on it, from the last
         * test, whose clock ran further and whose pending frame went with its queue: the frame time
         * starts again and the dispatcher's frame is asked for anew.
         */
        private fun restartFrames() {
            val choreographer = Choreographer.getInstance()
            ReflectionHelpers.setField(choreographer, "mLastFrameTimeNanos", 0L)
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            choreographer.postFrameCallback(ReflectionHelpers.getField(ui, "dispatchCallback"))
        }

        /** MainActivity as the launcher (or a link, [data]) starts it. */
        fun start(data: Uri? = null, setUp: (AuraPrefs) -> Unit = {}): AuraScreen {
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            if (data != null) intent.setAction(Intent.ACTION_VIEW).setData(data)
            return start(intent, setUp)
        }

        /** MainActivity started by [intent], as a notification's tap or another app's share does. */
        fun start(intent: Intent, setUp: (AuraPrefs) -> Unit = {}): AuraScreen {
            StandIn.ensure()
            // Frames come only as the test lets time pass; otherwise the intro's endless
            // animations would keep the looper busy for ever.
            ShadowChoreographer.setPaused(true)
            restartFrames()
            setUp(AuraPrefs(RuntimeEnvironment.getApplication()))
            // The window lays out (and Compose attaches) on the first frame.
            return AuraScreen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).apply { idle() }
        }
    }
}

/** [prefs] as they stand after [user] signed in on this device. */
fun signedIn(prefs: AuraPrefs, user: AuraApi.RegisterResult.Ok) {
    prefs.deviceId = user.account.deviceId
    prefs.nick = user.account.nick
    prefs.email = user.account.email
    prefs.preferredInterface = user.account.preferredInterface
    prefs.inviteAuthToken = user.inviteAuthToken
    prefs.isRegistered = true
}
