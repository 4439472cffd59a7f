package ru.privelor.app.ui.telegram

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Тап по заголовку: назад вызываем только после завершённого нажатия.

internal suspend fun AwaitPointerEventScope.awaitBackTap(onBack: () -> Unit) {
    // A down already consumed by inner elements still counts as the start of a tap.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Потребляем и нажатие, и отпускание.
    down.consume()
    // A cancelled gesture yields null, so back is never triggered.
    val up = waitForUpOrCancellation()
    up?.consume()
    if (up != null) {
        onBack()
    }
}
