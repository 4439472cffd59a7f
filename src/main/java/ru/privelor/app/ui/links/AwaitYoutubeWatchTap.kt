/*
 * Detects one press-and-release on a video preview and opens the given watch URL; a cancelled tap
 * opens nothing.
 */
package ru.privelor.app.ui.links

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Одиночный тап по превью — открываем ролик по ссылке. */
internal suspend fun AwaitPointerEventScope.awaitYoutubeWatchTap(context: Context, watchUrl: String) {
    val down = awaitFirstDown()
    down.consume()
    val up = waitForUpOrCancellation()
    if (up != null) {
        // Consuming the release stops other handlers reacting to it.
        up.consume()
        openAuraUrl(context, watchUrl)
    }
}
