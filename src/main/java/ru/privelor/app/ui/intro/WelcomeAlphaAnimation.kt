/*
 * Fades the welcome alpha to 1 over 450 ms, the shortest tween here, suspending until it ends or
 * is cancelled.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateWelcomeAlpha(welcomeAlpha: Animatable<Float, AnimationVector1D>) {
    welcomeAlpha.animateTo(1f, tween(durationMillis = 450))
}
