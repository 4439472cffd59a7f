/*
 * Slides the card back to a Y offset of zero over 460 ms, suspending the caller.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateCardY(cardY: Animatable<Float, AnimationVector1D>) {
    // If the coroutine is cancelled, cardY keeps the value it had reached.
    cardY.animateTo(0f, tween(460, easing = FastOutSlowInEasing))
}
