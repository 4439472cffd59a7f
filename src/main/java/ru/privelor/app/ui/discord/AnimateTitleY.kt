/*
 * Moves the title's Y offset to 0 over 420 ms, suspending until it finishes.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateTitleY(titleY: Animatable<Float, AnimationVector1D>) {
    // A title offset by 40 or by -40 covers the same distance back to 0.
    titleY.animateTo(0f, tween(420, easing = FastOutSlowInEasing))
}
