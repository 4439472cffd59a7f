/*
 * Fades the logo alpha to 1 over 900 ms with FastOutSlowInEasing, the same timing as
 * animateGlowAlpha, so calls started together finish together.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateLogoAlpha(logoAlpha: Animatable<Float, AnimationVector1D>) {
    logoAlpha.animateTo(1f, tween(durationMillis = 900, easing = FastOutSlowInEasing))
}
