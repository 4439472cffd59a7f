/*
 * Brings the card's alpha Animatable to 1 with a tween, and returns only once that animation has
 * ended or been cancelled.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateCardA(
    alpha: Animatable<Float, AnimationVector1D>,
    easing: CubicBezierEasing,
    slow: Float,
) {
    // The 380 base matches animateCardY. With the same slow value, both therefore get the same
    // duration from ms when run together.
    alpha.animateTo(
        1F,
        animationSpec = tween(
            durationMillis = ms(slow, 380),
            easing = easing,
        ),
    )
}
