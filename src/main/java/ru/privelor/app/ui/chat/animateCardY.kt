/*
 * Moves the card's vertical offset Animatable to 0 with a tween, whatever value it starts from,
 * and suspends until the tween ends.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateCardY(
    cardY: Animatable<Float, AnimationVector1D>,
    easing: CubicBezierEasing,
    slow: Float,
) {
    // Target 0 means the card settles at zero offset. The duration is ms applied to slow and 380,
    // so the speed depends on the start value.
    cardY.animateTo(
        0F,
        animationSpec = tween(
            durationMillis = ms(slow, 380),
            easing = easing,
        ),
    )
}
