/*
 * Pointer-input handler with the same behaviour as the other watch handler: each tap opens the
 * stored URL through the given context.
 */
package ru.privelor.app.ui.links

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class YoutubeWatchGestureHandlerSecond(
    private val context: Context,
    private val watchUrl: String,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each gesture is awaited anew after release.
        awaitEachGesture { awaitYoutubeWatchTap(context, watchUrl) }
    }
}
