/*
 * Pointer-input handler that opens the stored watch URL through the given context on each tap.
 */
package ru.privelor.app.ui.links

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The URL is fixed when the handler is created.
 */
internal class YoutubeWatchGestureHandler(
    private val context: Context,
    private val watchUrl: String,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture { awaitYoutubeWatchTap(context, watchUrl) }
    }
}
