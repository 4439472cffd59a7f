package ru.privelor.app.ui.telegram

import androidx.compose.foundation.gestures.PressGestureScope

/**
 * Вызывает [onPressStart], ждёт отпускания или отмены жеста через [tryAwaitRelease] и затем вызывает [onPressEnd].
 */
suspend fun PressGestureScope.handlePress(
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
) {
    onPressStart()
    tryAwaitRelease()
    // Runs on both release and cancel, because the result of tryAwaitRelease is ignored.
    onPressEnd()
}
