/*
 * Handles taps on a zoomable photo. A single tap calls the optional callback. With double-tap zoom
 * on, a double tap animates the shared scale and offset states between 1 and 2.5. Only one zoom
 * animation runs at a time, kept in the shared job state.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ZoomablePhotoTapHandler(
    private val doubleTapZoom: Boolean,
    private val zoomJob: MutableState<Job?>,
    private val coroutineScope: CoroutineScope,
    private val scaleState: MutableFloatState,
    private val offsetState: MutableState<Offset>,
    private val onZoomedChange: (Boolean) -> Unit,
    private val onTap: (() -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = if (doubleTapZoom) {
                {
                    // Scales up to 1.05 count as unzoomed, so a near-1 scale still zooms in: 1.03
                    // goes to 2.5, while 1.2 goes back to 1.
                    val zoomIn = scaleState.floatValue <= 1.05f
                    val fromScale = scaleState.floatValue
                    val fromOffset = offsetState.value
                    val targetScale = if (zoomIn) 2.5f else 1f
                    // Zooming in keeps the current pan; zooming out recenters to zero.
                    val targetOffset =
                        if (zoomIn) offsetState.value else Offset.Zero
                    // The start values are read at the tap, even mid-animation. The old job is
                    // cancelled before the new one starts, so two animations never write the
                    // states together.
                    zoomJob.value?.cancel()
                    zoomJob.value = coroutineScope.launch {
                        animateZoomablePhoto(
                            scale = fromScale,
                            offset = fromOffset,
                            targetScale = targetScale,
                            targetOffset = targetOffset,
                            onScaleChange = { scaleState.floatValue = it },
                            onOffsetChange = { offsetState.value = it },
                            onZoomedChange = onZoomedChange,
                        )
                    }
                }
            } else {
                // With no double-tap handler, single taps fire at once instead of waiting to rule
                // out a second tap.
                null
            },
            onTap = { onTap?.invoke() },
        )
    }
}
