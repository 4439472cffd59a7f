/*
 * Fades the card to full opacity over 420 ms with FastOutSlowInEasing, suspending until done.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateCardAlpha(cardAlpha: Animatable<Float, AnimationVector1D>) {
    // Starts from cardAlpha's current value, yet the tween still takes 420 ms.
    cardAlpha.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
}
