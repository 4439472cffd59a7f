package ru.privelor.app.ui.chat

import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Источник состояния клавиатуры на основе [WindowInsetsAnimationCompat] и OnGlobalLayout.
 * Ref-counted: несколько экранов делят один трекер на вью, последний вышедший снимает колбэк,
 * WeakHashMap отпускает вью.
 */
class AuraImeTracker private constructor(private val host: View) {

    /** Текущая высота клавиатуры в px. */
    var imePx by mutableIntStateOf(0)
        private set

    /** Последняя ненулевая высота видимой клавиатуры. */
    var settledPx by mutableIntStateOf(0)
        private set

    /** Идёт IME-анимация (между onPrepare и onEnd). */
    var animating by mutableStateOf(false)
        private set

    /** Высота окна, перекрытая снизу по видимой рамке; 0, если не больше 12% высоты корня. */
    var framePx by mutableIntStateOf(0)
        private set

    /** Время последнего onPrepare IME-анимации (uptime). */
    private var imePrepareUptime = 0L

    /**
     * CONTINUE_ON_SUBTREE keeps dispatching to child views, and the insets are returned unchanged.
     */
    private val callback = object : WindowInsetsAnimationCompat.Callback(
        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
    ) {

        override fun onPrepare(animation: WindowInsetsAnimationCompat) {
            if (!animation.isIme()) return
            // This stamp holds off resyncs from onEnd and from the layout listener for 90 ms.
            imePrepareUptime = SystemClock.uptimeMillis()
            animating = true
        }

        override fun onProgress(insets: WindowInsetsCompat, runningAnimations: MutableList<WindowInsetsAnimationCompat>): WindowInsetsCompat {
            // Высоту берём из текущих инсетов, только пока идёт хотя бы одна IME-анимация.
            if (runningAnimations.none { it.isIme() }) return insets
            // Only the bottom IME inset is used; settledPx is not updated mid-animation.
            imePx = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            return insets
        }

        override fun onEnd(animation: WindowInsetsAnimationCompat) {
            if (animation.isIme()) {
                animating = false
                // Ресинк только если с последнего onPrepare прошло не меньше 90 мс.
                if (SystemClock.uptimeMillis() - imePrepareUptime >= 90) syncFromRoot()
            }
        }
    }

    /** Обновляет [framePx] по видимой рамке окна и вне анимации ресинкает высоту клавиатуры. */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val visible = Rect().also(host::getWindowVisibleDisplayFrame)
        val root = host.rootView.height
        val frame = (root - visible.bottom).coerceAtLeast(0)
        // Перекрытие не больше 12% высоты клавиатурой не считаем.
        framePx = if (frame > root * 0.12f) frame else 0
        // During an animation, onProgress drives imePx, so a layout pass does not overwrite it.
        if (!animating && SystemClock.uptimeMillis() - imePrepareUptime >= 90) syncFromRoot()
    }

    /** Берёт видимость и высоту клавиатуры из корневых инсетов. */
    private fun syncFromRoot() {
        val r = ViewCompat.getRootWindowInsets(host) ?: return
        val vis = r.isVisible(WindowInsetsCompat.Type.ime())
        val h = r.getInsets(WindowInsetsCompat.Type.ime()).bottom
        // A hidden keyboard gives 0 whatever the inset says; settledPx keeps the last positive
        // height.
        imePx = if (vis) h else 0
        if (vis && h > 0) settledPx = h
    }

    /**
     * Also matches combined animations whose mask includes IME.
     */
    private fun WindowInsetsAnimationCompat.isIme() = typeMask and WindowInsetsCompat.Type.ime() != 0

    private var users = 0

    fun acquire() {
        // Only the first acquire installs the callback and listener; later calls just count.
        // Calling onGlobalLayout directly fills framePx without waiting for the next layout pass.
        if (users++ > 0) return
        ViewCompat.setWindowInsetsAnimationCallback(host, callback)
        host.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        layoutListener.onGlobalLayout()
    }

    fun release() {
        // Surplus release calls are ignored, so the count never goes below zero; only the last one
        // detaches.
        if (users <= 0) return
        if (--users > 0) return
        ViewCompat.setWindowInsetsAnimationCallback(host, null)
        // ViewTreeObserver throws IllegalStateException once it is no longer alive, so a failed
        // removal is ignored.
        runCatching { host.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener) }
        // A removed callback receives no onEnd, so the flag is cleared here.
        animating = false
    }

    /**
     * Views under the same parent on API 30+ share one tracker and one use count.
     */
    companion object {
        /** На API 30+ хозяином трекера берётся родитель вью (или корень, если родителя-вью нет). */
        fun of(view: View): AuraImeTracker {
            val host = if (Build.VERSION.SDK_INT >= 30) view.parent as? View ?: view.rootView else view
            return trackers[host]?.get() ?: AuraImeTracker(host).also { trackers[host] = WeakReference(it) }
        }

        private val trackers = WeakHashMap<View, WeakReference<AuraImeTracker>>()
    }
}
