/*
 * Wraps chat row content so that a leftward horizontal drag slides it left and reveals a reply
 * icon behind its right edge. detectReplySwipe reads raw pointer events and reports the cumulative
 * horizontal distance to onDrag, which passes it through rubberLeft and stores it in dragX. On
 * release, onEnd checks the threshold, calls onReply and springs settleX from the release offset
 * back to zero. While dragging, the row offset comes from dragX and afterwards from settleX, and
 * both the content translation and the icon's alpha and scale are derived from that single offset.
 */
package ru.privelor.app.ui.chat

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.privelor.app.R
import kotlin.math.abs
import kotlin.math.hypot

@Composable
fun SwipeToReplyContainer(
    enabled: Boolean,
    onReply: () -> Unit,
    modifier: Modifier = Modifier,
    iconColor: Color = Color.White,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settleX = remember { Animatable(0f) }
    val isDragging = remember { mutableStateOf(false) }
    val dragX = remember { mutableFloatStateOf(0f) }
    var rowHeightPx by remember { mutableIntStateOf(0) }
    // maxPx is the distance where rubber-band resistance begins, and triggerPx is the reply
    // threshold, both converted to pixels for the current density.
    val maxPx = with(density) { 76.dp.toPx() }
    val triggerPx = with(density) { 52.dp.toPx() }

    // x is never positive, because rubberLeft clamps rightward movement to zero.
    val x = if (isDragging.value) dragX.floatValue else settleX.value
    // Progress toward the threshold, capped at 1.2; with triggerPx = 52, x = -26 gives 0.5 and x =
    // -60 gives about 1.15, which counts as armed.
    val progress = ((-x) / triggerPx).coerceIn(0f, 1.2f)
    val progressClamped = progress.coerceIn(0f, 1f)
    val armed = progress >= 1f
    val rowHeightDp = with(density) { rowHeightPx.toDp() }
    // Row height minus 6dp, clamped to 18–34dp: a 60dp row gives 34dp. Before the first
    // measurement rowHeightPx is 0, so the icon is 18dp.
    val iconDiameter = (rowHeightDp - 6.dp).coerceIn(18.dp, 34.dp)
    // 64% of the circle with a 12dp floor: 34dp gives 21.76dp, and 18dp gives 11.52dp, raised to
    // 12dp.
    val glyphSize = (iconDiameter * 0.64f).coerceAtLeast(12.dp)

    Box(
        modifier = modifier.fillMaxWidth()
            .onSizeChanged { rowHeightPx = it.height },
    ) {
        // Иконка ответа справа, проявляется по мере свайпа.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clipToBounds()
                .padding(end = 8.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier
                    .size(iconDiameter)
                    .graphicsLayer {
                        // The icon fades in and grows from 42% to full size as progress reaches 1,
                        // then gets a further 6% once armed.
                        val vis = progressClamped
                        alpha = vis
                        val scale = 0.42f + 0.58f * vis
                        val boost = if (armed) 1.06f else 1f
                        scaleX = scale * boost
                        scaleY = scale * boost
                    },
                contentAlignment = Alignment.Center,
            ) {
                SwipeReplyMark(color = iconColor, circleSize = iconDiameter, glyphSize = glyphSize)
            }
        }

        Box(
            modifier = Modifier
                .graphicsLayer { translationX = x }
                .then(
                    if (enabled) {
                        Modifier.pointerInput(enabled) {
                            detectReplySwipe(
                                onDrag = { dx ->
                                    val nx = rubberLeft(dx, maxPx)
                                    val wasArmed = (-nx) >= triggerPx
                                    val wasPrevArmed = (-dragX.floatValue) >= triggerPx
                                    isDragging.value = true
                                    dragX.floatValue = nx
                                    if (wasArmed && !wasPrevArmed) swipeReplyHaptic(context)
                                },
                                onEnd = {
                                    val armedEnd = (-dragX.floatValue) >= triggerPx
                                    val end = dragX.floatValue
                                    isDragging.value = false
                                    if (armedEnd) onReply()
                                    scope.launch {
                                        // Once isDragging is false, x reads settleX, so snapping
                                        // it to the release offset makes the spring start where
                                        // the finger left the row.
                                        settleX.snapTo(end)
                                        settleX.animateTo(
                                            0f,
                                            spring(dampingRatio = 0.78f, stiffness = 1500f),
                                        )
                                    }
                                },
                            )
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            content()
        }
    }
}

/**
 * Draws the reply glyph tinted with the given colour, centred in a dark filled circle; it has no
 * content description.
 */
@Composable
private fun SwipeReplyMark(color: Color, circleSize: Dp, glyphSize: Dp) {
    Box(
        modifier = Modifier
            .size(circleSize)
            .clip(CircleShape)
            .background(Color(0xFF3A3A3C), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_swipe_reply),
            contentDescription = null,
            modifier = Modifier.size(glyphSize),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(color.copy(alpha = 0.96f)),
        )
    }
}

/**
 * Rightward input is clamped to zero. Beyond maxPx only 20% of the extra distance moves the row:
 * with maxPx = 76, dx = -100 gives -(76 + 24 × 0.2) = -80.8.
 */
private fun rubberLeft(dx: Float, maxPx: Float): Float {
    val d = dx.coerceAtMost(0f)
    val abs = -d
    if (abs <= maxPx) return d
    return -(maxPx + (abs - maxPx) * 0.20f)
}

private suspend fun PointerInputScope.detectReplySwipe(
    onDrag: (dx: Float) -> Unit,
    onEnd: () -> Unit,
) {
    awaitEachGesture {
        // Listening in the Initial pass with requireUnconsumed = false lets the gesture start even
        // when child content handles the press first.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val id = down.id
        var dx = 0f
        var dy = 0f
        var dragging = false
        val slop = viewConfiguration.touchSlop
        var pass = PointerEventPass.Initial
        while (true) {
            val event = awaitPointerEvent(pass)
            // The gesture ends if the tracked pointer disappears from the event or is lifted.
            val change = event.changes.firstOrNull { it.id == id } ?: break
            if (!change.pressed) break
            dx += change.position.x - change.previousPosition.x
            dy += change.position.y - change.previousPosition.y
            if (!dragging) {
                // Nothing is decided until the total movement exceeds touch slop.
                if (hypot(dx, dy) < slop) continue
                // The gesture is claimed only for a leftward, mostly horizontal move. dx = -20
                // with dy = 15 passes (20 > 17.25), but dy = 18 fails (20 < 20.7). A failed check
                // abandons the gesture for this press, leaving the events unconsumed.
                if (dx < 0f && abs(dx) > abs(dy) * 1.15f) {
                    dragging = true
                    change.consume()
                    onDrag(dx)
                    // After claiming, later events are read in the Main pass, and each change is
                    // consumed.
                    pass = PointerEventPass.Main
                } else break
            } else {
                change.consume()
                onDrag(dx)
            }
        }
        // onEnd runs only for claimed drags, whether the pointer was lifted or disappeared.
        if (dragging) onEnd()
    }
}

private fun swipeReplyHaptic(context: Context) {
    // Returns silently when no Vibrator service is available.
    val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    // API 26 and later use a 16 ms one-shot effect at default amplitude; older versions fall back
    // to the duration-only call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        v.vibrate(VibrationEffect.createOneShot(16L, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        v.vibrate(16L)
    }
}
