/*
 * Animates fromY to -1.2 with a tween, moving it past zero into negative values. The caller stays
 * suspended until the movement completes.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateFromY(
    fromY: Animatable<Float, AnimationVector1D>,
    easing: CubicBezierEasing,
    slow: Float,
) {
    // The 520 base is the longest in these helpers, so with equal slow values this movement still
    // runs after the others have settled.
    fromY.animateTo(
        targetValue = -1.2F,
        animationSpec = tween(
            durationMillis = ms(slow, 520),
            easing = easing,
        ),
    )
}
