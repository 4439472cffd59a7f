/*
 * Animates a zoomable photo from its current scale and offset to target values over 240 ms,
 * interpolating both linearly from one shared progress value. When the animation finishes, it
 * reports whether the target counts as zoomed.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

internal suspend fun animateZoomablePhoto(
    scale: Float,
    offset: Offset,
    targetScale: Float,
    targetOffset: Offset,
    onScaleChange: (Float) -> Unit,
    onOffsetChange: (Offset) -> Unit,
    onZoomedChange: (Boolean) -> Unit,
) {
    // Animating a 0..1 progress lets scale and offset share one eased curve.
    val a = Animatable(0f)
    val start = scale
    val startOff = offset
    a.animateTo(
        targetValue = 1f,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
    ) {
        onScaleChange(start + (targetScale - start) * value)
        onOffsetChange(
            Offset(
                startOff.x + (targetOffset.x - startOff.x) * value,
                startOff.y + (targetOffset.y - startOff.y) * value,
            ),
        )
    }
    // Slightly above 1x counts as zoomed to tolerate float rounding
    onZoomedChange(targetScale > 1.05f)
}
