/*
 * Runs a pointer-input loop for a record button that sorts each press into a tap, a refused hold
 * or an active hold, and drives recording through callbacks. The shared TgRecordState receives the
 * live drag offsets while a hold lasts, and its phase decides what a release does. Each press
 * starts a fresh set of local flags, and the finally block puts the drag offsets and pressed state
 * back whichever way the press ends.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import kotlin.ranges.coerceAtLeast

/**
 * Tracks presses on the record button: a short press within the touch slop is a tap,
 * holding for a second or moving past the slop starts a hold (if [onHold] allows it),
 * and while holding a drag to the left cancels and a drag upwards locks the recording.
 */
internal suspend fun AwaitPointerEventScope.awaitTgRecordGesture(
    enabled: () -> Boolean,
    centerInRoot: () -> Offset,
    hitRadiusPx: Float,
    touchSlopPx: Float,
    cancelThresholdPx: Float,
    lockThresholdPx: Float,
    recordState: TgRecordState,
    onHold: () -> Boolean,
    onTap: () -> Unit,
    onCancel: () -> Unit,
    onLock: () -> Unit,
    onPressedChange: (Boolean) -> Unit,
) {
    // Each pass handles one whole press; the loop ends only when the coroutine around it is
    // cancelled.
    while (true) {
        val down = nextPointerEvent()
            .changes.firstOrNull { it.changedToDownIgnoreConsumed() }
            ?: continue
        if (!enabled()) continue
        val center = centerInRoot()
        // Presses outside a circle of hitRadiusPx around the button are ignored, so with a radius
        // of 40 a down 50 px from the centre is skipped.
        if (center.isUnspecified || (down.position - center).getDistance() > hitRadiusPx) continue
        // Consuming the down keeps other handlers from reacting to a press this gesture has
        // claimed.
        down.consume()
        onPressedChange(true)
        val baseline = down.position
        val mainId = down.id
        val pressAt = System.nanoTime()
        var isHold = false
        // Set once a cancel or lock has been triggered during this hold.
        var resolved = false
        try {
            while (true) {
                // Long-press threshold of one second before a hold starts on its own.
                val waitMs = if (!isHold) 1_000L - (System.nanoTime() - pressAt) / 1_000_000L else Long.MAX_VALUE
                // If the second has already passed, null is used directly, the same result as a
                // timeout.
                val next = if (!isHold && waitMs <= 0L) {
                    null
                } else if (!isHold) {
                    withTimeoutOrNull(waitMs) {
                        nextPointerEvent()
                    }
                } else {
                    nextPointerEvent()
                }
                // A null event means the press lasted a second without release, so a hold is
                // requested.
                if (next == null) {
                    if (!onHold()) {
                        // Hold was refused: swallow this pointer's events until it lifts.
                        while (true) {
                            val drained = nextPointerEvent()
                                .changes.firstOrNull { it.id == mainId } ?: break
                            drained.consume()
                            if (!drained.pressed) break
                        }
                        break
                    }
                    isHold = true
                    continue
                }
                // If the main pointer is missing from an event, the press is dropped without a tap
                // or a release action.
                val ch = next.changes.firstOrNull { it.id == mainId } ?: break
                if (!ch.pressed) {
                    ch.consume()
                    val rel = ch.position - baseline
                    val leftDrag = (-rel.x).coerceAtLeast(0f)
                    val upDrag = (-rel.y).coerceAtLeast(0f)
                    if (!isHold) {
                        if (rel.getDistance() <= touchSlopPx) onTap()
                    } else {
                        // A release during an unresolved hold cancels when the left drag reaches
                        // 45% of the cancel threshold and is at least the upward drag; otherwise
                        // it locks. With a threshold of 200, a release 100 px left and 20 px up
                        // cancels.
                        if (!resolved && recordState.phase == TgRecordPhase.Holding) {
                            val cancelByLeft = leftDrag >= cancelThresholdPx * 0.45f
                            if (cancelByLeft && leftDrag >= upDrag) {
                                onCancel()
                            } else {
                                onLock()
                            }
                        }
                    }
                    break
                }
                ch.consume()
                val rel = ch.position - baseline
                val leftDrag = (-rel.x).coerceAtLeast(0f)
                val upDrag = (-rel.y).coerceAtLeast(0f)
                if (!isHold) {
                    // Small movement keeps the press waiting, and the one-second timer keeps
                    // running.
                    if (rel.getDistance() <= touchSlopPx) continue
                    if (!onHold()) {
                        // Hold was refused: swallow this pointer's events until it lifts.
                        while (true) {
                            val drained = nextPointerEvent()
                                .changes.firstOrNull { it.id == mainId } ?: break
                            drained.consume()
                            if (!drained.pressed) break
                        }
                        break
                    }
                    isHold = true
                }
                if (!resolved) {
                    // Offsets are stored as negatives, and rightward or downward movement counts
                    // as zero.
                    recordState.dragX = -leftDrag
                    recordState.dragY = -upDrag
                    val byCancel = leftDrag >= cancelThresholdPx
                    val byLock = upDrag >= lockThresholdPx
                    when {
                        // Cancel is checked first, so it wins over lock when both thresholds are
                        // met and the left drag is not smaller.
                        byCancel && leftDrag >= upDrag -> {
                            recordState.dragX = 0f
                            recordState.dragY = 0f
                            onCancel()
                            // Once resolved, later moves no longer update the offsets or fire
                            // callbacks.
                            resolved = true
                        }
                        byLock -> {
                            recordState.dragX = 0f
                            recordState.dragY = 0f
                            onLock()
                            resolved = true
                        }
                    }
                }
            }
        } finally {
            // This also runs when the coroutine is cancelled partway through a press, so the
            // pressed state never stays true.
            recordState.dragX = 0f
            recordState.dragY = 0f
            onPressedChange(false)
        }
    }
}
