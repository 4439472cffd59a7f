/*
 * Fades the given alpha to 1 over 900 ms with FastOutSlowInEasing, suspending until the tween ends
 * or the calling coroutine is cancelled.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateGlowAlpha(glowAlpha: Animatable<Float, AnimationVector1D>) {
    glowAlpha.animateTo(1f, tween(durationMillis = 900, easing = FastOutSlowInEasing))
}
