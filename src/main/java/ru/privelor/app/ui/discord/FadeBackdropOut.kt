/*
 * Suspends while animating the backdrop alpha down to 0; the swipe dismissal launches it alongside
 * the sheet's slide-out.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeBackdropOut(backdropAlpha: Animatable<Float, AnimationVector1D>, durationMillis: Int) {
    backdropAlpha.animateTo(0f, tween(durationMillis = durationMillis))
}
