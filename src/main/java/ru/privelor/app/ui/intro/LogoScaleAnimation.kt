/*
 * Grows the scale value from wherever it stands to 1 over 900 ms with FastOutSlowInEasing; the
 * duration stays fixed however far it starts.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateLogoScale(logoScale: Animatable<Float, AnimationVector1D>) {
    logoScale.animateTo(1f, tween(durationMillis = 900, easing = FastOutSlowInEasing))
}
