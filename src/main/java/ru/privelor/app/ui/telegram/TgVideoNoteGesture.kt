package ru.privelor.app.ui.telegram

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Swallows every first touch so taps don't reach the content under the video note overlay. */
internal object TgVideoNoteGesture : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false catches the down even if a child already consumed it;
            // later moves are left unconsumed.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
        }
    }
}
