/*
 * Raises toA to 1 along the given easing and suspends until done. It is the counterpart of
 * animateFromAOut on a separate Animatable.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateToA(
    toA: Animatable<Float, AnimationVector1D>,
    easing: CubicBezierEasing,
    slow: Float,
) {
    // The duration is ms with slow and 460. Cancelling the calling coroutine stops the animation
    // at its current value.
    toA.animateTo(
        1f,
        animationSpec = tween(
            durationMillis = ms(slow, 460),
            easing = easing,
        ),
    )
}
