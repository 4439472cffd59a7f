/*
 * Animates the reel value down to 0f with the given easing and suspends the caller until the tween
 * ends or is cancelled.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun ReelFadeOutAnimation(
    reel: Animatable<Float, AnimationVector1D>,
    easeOut: CubicBezierEasing,
    slow: Float,
) {
    // The duration comes from WhatsNewSheetTiming.durationMs with slow and 320.
    reel.animateTo(
        0f,
        tween(durationMillis = WhatsNewSheetTiming.durationMs(slow, 320), easing = easeOut),
    )
}
