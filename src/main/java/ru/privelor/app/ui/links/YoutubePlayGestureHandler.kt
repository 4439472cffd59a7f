/*
 * Pointer-input handler that sets the shared playing state on each tap.
 */
package ru.privelor.app.ui.links

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class YoutubePlayGestureHandler(
    private val playing: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture restarts the wait once all pointers lift, so every tap is handled.
        awaitEachGesture { awaitYoutubePlayTap(playing) }
    }
}
