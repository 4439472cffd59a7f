/*
 * Reverses fromA by driving it to 0 with a tween. It pairs with animateFromA, which raises the
 * same kind of value to 1.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateFromAOut(
    fromA: Animatable<Float, AnimationVector1D>,
    easing: CubicBezierEasing,
    slow: Float,
) {
    // If an animateFromA call is still running on this Animatable, this call interrupts it and
    // animates from whatever value it had reached.
    fromA.animateTo(
        0f,
        animationSpec = tween(
            durationMillis = ms(slow, 380),
            easing = easing,
        ),
    )
}
