/*
 * Fades the backdrop alpha to 0 over 200 ms; animateSwipeDismiss launches it alongside the
 * slide-out.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun hideBackdropAfterDismiss(backdropAlpha: Animatable<Float, AnimationVector1D>) {
    backdropAlpha.animateTo(0f, tween(200))
}
