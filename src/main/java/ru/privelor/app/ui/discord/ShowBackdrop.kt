/*
 * Raises the backdrop alpha to fully opaque over 260 ms, suspending until the animation ends or is
 * cancelled.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun showBackdrop(backdropAlpha: Animatable<Float, AnimationVector1D>) {
    backdropAlpha.animateTo(1f, tween(260))
}
