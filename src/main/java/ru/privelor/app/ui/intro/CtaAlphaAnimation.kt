/*
 * Suspends the caller while the given alpha tweens from its current value to 1 over 500 ms with
 * the default easing.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateCtaAlpha(ctaAlpha: Animatable<Float, AnimationVector1D>) {
    ctaAlpha.animateTo(1f, tween(durationMillis = 500))
}
