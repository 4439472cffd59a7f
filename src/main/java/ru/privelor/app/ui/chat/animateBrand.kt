/*
 * Drives the given Float Animatable to 1 along the supplied easing curve, suspending the calling
 * coroutine until the tween finishes.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateBrand(
    alpha: Animatable<Float, AnimationVector1D>,
    easing: CubicBezierEasing,
    slow: Float,
) {
    // The duration comes from ms with slow and 360. Starting another animateTo on alpha cancels
    // this call with a CancellationException.
    alpha.animateTo(
        1f,
        animationSpec = tween(
            durationMillis = ms(slow, 360),
            easing = easing,
        ),
    )
}
