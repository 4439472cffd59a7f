/*
 * Runs fromA up to 1 with the given easing. animateFromAOut runs the same Animatable back to 0
 * with a shorter base of 380.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateFromA(
    fromA: Animatable<Float, AnimationVector1D>,
    easing: CubicBezierEasing,
    slow: Float,
) {
    // The 420 base passes through ms with slow. The call suspends, so anything sequenced after it
    // waits for full completion.
    fromA.animateTo(
        1f,
        animationSpec = tween(
            durationMillis = ms(slow, 420),
            easing = easing,
        ),
    )
}
