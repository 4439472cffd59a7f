/*
 * Moves the title Y value to 0 rather than 1, over 600 ms with FastOutSlowInEasing, the same
 * duration as animateTitleAlpha.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateTitleY(titleY: Animatable<Float, AnimationVector1D>) {
    titleY.animateTo(0f, tween(durationMillis = 600, easing = FastOutSlowInEasing))
}
