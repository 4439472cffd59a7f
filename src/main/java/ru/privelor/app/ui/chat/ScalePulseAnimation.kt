/*
 * Suspends while the toScale Animatable tweens to 1.08f, which is 8 percent above 1f, using the
 * given easing.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun ScalePulseAnimation(
    toScale: Animatable<Float, AnimationVector1D>,
    ease: CubicBezierEasing,
    slow: Float,
) {
    // The duration comes from WhatsNewSheetTiming.durationMs with slow and 220, a shorter figure
    // than the 520 used when settling back.
    toScale.animateTo(
        1.08f,
        tween(
            durationMillis = WhatsNewSheetTiming.durationMs(slow, 220),
            easing = ease,
        ),
    )
}
