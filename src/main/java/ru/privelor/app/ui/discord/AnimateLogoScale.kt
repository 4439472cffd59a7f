/*
 * Grows the logo to scale 1 over 560 ms, the longest tween of these entrance animations.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateLogoScale(logoScale: Animatable<Float, AnimationVector1D>) {
    // FastOutSlowInEasing front-loads the motion, so most growth happens early and the end slows.
    logoScale.animateTo(1f, tween(560, easing = FastOutSlowInEasing))
}
