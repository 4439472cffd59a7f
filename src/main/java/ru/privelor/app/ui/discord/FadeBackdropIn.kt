/*
 * Suspends while animating the backdrop alpha up to 1 over the given duration; a zero duration
 * makes it instant.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeBackdropIn(backdropAlpha: Animatable<Float, AnimationVector1D>, durationMillis: Int) {
    backdropAlpha.animateTo(1f, tween(durationMillis = durationMillis))
}
