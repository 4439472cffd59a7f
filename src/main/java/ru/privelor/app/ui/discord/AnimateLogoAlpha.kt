/*
 * Fades the logo in to alpha 1 over 420 ms, with the same duration and easing as the card fade.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateLogoAlpha(logoAlpha: Animatable<Float, AnimationVector1D>) {
    // Starts from logoAlpha's current value.
    logoAlpha.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
}
