/*
 * Fades the title to full opacity in 380 ms, the shortest tween here.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateTitleAlpha(titleAlpha: Animatable<Float, AnimationVector1D>) {
    // A new animateTo on titleAlpha cancels this run, and the suspended caller then gets a
    // cancellation exception.
    titleAlpha.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
}
