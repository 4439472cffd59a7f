/*
 * Fades the backdrop alpha to fully transparent over 200 ms, suspending until the fade finishes or
 * is cancelled.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun hideBackdrop(backdropAlpha: Animatable<Float, AnimationVector1D>) {
    backdropAlpha.animateTo(0f, tween(200))
}
