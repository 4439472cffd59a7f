/*
 * Suspends while the toScale Animatable tweens to 1f, the unscaled size, using the given easing.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun ScaleSettleAnimation(
    toScale: Animatable<Float, AnimationVector1D>,
    ease: CubicBezierEasing,
    slow: Float,
) {
    // Passes slow and 520 to WhatsNewSheetTiming.durationMs, a longer figure than the 220 used for
    // the pulse toward 1.08f.
    toScale.animateTo(
        1f,
        tween(
            durationMillis = WhatsNewSheetTiming.durationMs(slow, 520),
            easing = ease,
        ),
    )
}
