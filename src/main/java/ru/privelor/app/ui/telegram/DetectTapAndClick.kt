/*
 * Handles one tap by consuming the down and the up, then calls whatever click handler the state
 * holds at that moment.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.detectTapAndClick(latestClick: State<(() -> Unit)?>) {
    val down = awaitFirstDown()
    down.consume()
    val up = waitForUpOrCancellation()
    // A cancelled gesture yields null, so no click fires.
    if (up != null) {
        up.consume()
        latestClick.value?.invoke()
    }
}
