/*
 * Detects one press-and-release on a video preview and sets the playing flag; a cancelled tap
 * changes nothing.
 */
package ru.privelor.app.ui.links

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Одиночный тап по превью — запускаем воспроизведение. */
internal suspend fun AwaitPointerEventScope.awaitYoutubePlayTap(playing: MutableState<Boolean>) {
    val down = awaitFirstDown()
    // Consuming the down keeps parent gesture handlers from also acting on it.
    down.consume()
    val up = waitForUpOrCancellation()
    if (up != null) {
        up.consume()
        playing.value = true
    }
}
