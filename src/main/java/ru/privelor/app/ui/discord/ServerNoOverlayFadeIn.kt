/*
 * Animates the given content alpha to fully opaque over 420 milliseconds with FastOutSlowInEasing.
 * The caller is suspended until the animation finishes or is cancelled.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal class ServerNoOverlayFadeIn(
    private val contentAlpha: Animatable<Float, AnimationVector1D>,
) {
    suspend fun fadeIn() {
        contentAlpha.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
    }
}
