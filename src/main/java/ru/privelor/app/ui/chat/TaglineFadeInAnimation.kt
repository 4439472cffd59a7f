/*
 * Suspends while the tagline Animatable rises to 1f with the given easing, the reverse of the reel
 * fade down to 0f.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun TaglineFadeInAnimation(
    tagline: Animatable<Float, AnimationVector1D>,
    ease: CubicBezierEasing,
    slow: Float,
) {
    // The duration comes from WhatsNewSheetTiming.durationMs with slow and 320, the same arguments
    // the reel fade uses.
    tagline.animateTo(
        1f,
        tween(durationMillis = WhatsNewSheetTiming.durationMs(slow, 320), easing = ease),
    )
}
