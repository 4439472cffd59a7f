/*
 * Drags a crop rectangle whose edges are stored as fractions of the image rect. Each gesture
 * starts by hit-testing the first touch against the crop's screen rect. While that pointer stays
 * pressed, each move is turned into a fraction of the image size and applied to the grabbed
 * handle. The result is clamped to stay inside the image and above a minimum size. It is then
 * written both to the shared CropLive and to four float states.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CropPointerInputHandler(
    private val live: CropLive,
    private val cornerHit: Float,
    private val edgeHit: Float,
    private val leftNDelegate: MutableFloatState,
    private val topNDelegate: MutableFloatState,
    private val rightNDelegate: MutableFloatState,
    private val bottomNDelegate: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a crop drag start even if another handler already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // When no handle is under the finger, the gesture is dropped without consuming
            // anything, so other handlers still get it.
            val rawHandle = hitCropHandle(down.position, live.screenRect(), cornerHit, edgeHit)
                ?: return@awaitEachGesture
            var prevPos = down.position
            down.consume()
            var event = awaitPointerEvent()
            while (true) {
                // Only the pointer that started the drag is followed. The drag ends when it is
                // missing from an event or lifts.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                // The delta is taken from the previous event, so each step moves the edges
                // incrementally.
                val delta = change.position - prevPos
                prevPos = change.position
                change.consume()

                val ir = live.imageRect
                val bmpW = ir.right - ir.left
                val bmpH = ir.bottom - ir.top
                // Image not laid out yet: ignore movement until it has a real size
                if (bmpW <= 1f || bmpH <= 1f) {
                    event = awaitPointerEvent()
                    continue
                }
                // Crop edges are stored normalized to the image rect (0..1)
                val minContentW = (live.minPx / bmpW).coerceIn(0.04f, 0.4f)
                val minContentH = (live.minPx / bmpH).coerceIn(0.04f, 0.4f)
                val dxN = delta.x / bmpW
                val dyN = delta.y / bmpH
                var newL = live.left
                var newT = live.top
                var newR = live.right
                var newB = live.bottom
                when (rawHandle) {
                    // Move shifts the whole rect and keeps its size. Clamping left to 0..1-w also
                    // keeps the right edge inside. For example, with w 0.5, left 0.4 and dxN 0.2,
                    // left becomes 0.5 and right becomes 1.0.
                    CropHandle.Move -> {
                        val w = newR - newL
                        val h = newB - newT
                        newL = (newL + dxN).coerceIn(0f, 1f - w)
                        newT = (newT + dyN).coerceIn(0f, 1f - h)
                        newR = newL + w
                        newB = newT + h
                    }
                    CropHandle.Left -> {
                        // Side and corner handles move only their own edges. Each edge's bound
                        // keeps it at least the minimum size away from the opposite edge.
                        newL = (newL + dxN).coerceIn(0f, newR - minContentW)
                    }
                    CropHandle.Right -> {
                        newR = (newR + dxN).coerceIn(newL + minContentW, 1f)
                    }
                    CropHandle.Top -> {
                        newT = (newT + dyN).coerceIn(0f, newB - minContentH)
                    }
                    CropHandle.Bottom -> {
                        newB = (newB + dyN).coerceIn(newT + minContentH, 1f)
                    }
                    CropHandle.TopLeft -> {
                        newL = (newL + dxN).coerceIn(0f, newR - minContentW)
                        newT = (newT + dyN).coerceIn(0f, newB - minContentH)
                    }
                    CropHandle.TopRight -> {
                        newR = (newR + dxN).coerceIn(newL + minContentW, 1f)
                        newT = (newT + dyN).coerceIn(0f, newB - minContentH)
                    }
                    CropHandle.BottomLeft -> {
                        newL = (newL + dxN).coerceIn(0f, newR - minContentW)
                        newB = (newB + dyN).coerceIn(newT + minContentH, 1f)
                    }
                    CropHandle.BottomRight -> {
                        newR = (newR + dxN).coerceIn(newL + minContentW, 1f)
                        newB = (newB + dyN).coerceIn(newT + minContentH, 1f)
                    }
                }
                // These are written back to live, so the next event's clamping reads the updated
                // edges. The delegates carry the same values for Compose state readers.
                live.left = newL
                live.top = newT
                live.right = newR
                live.bottom = newB
                leftNDelegate.floatValue = newL
                topNDelegate.floatValue = newT
                rightNDelegate.floatValue = newR
                bottomNDelegate.floatValue = newB

                event = awaitPointerEvent()
            }
        }
    }
}
