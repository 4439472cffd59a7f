package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal class BackdropFadeInEffectTwo(
    private val backdropAlpha: Animatable<Float, AnimationVector1D>
) {

    suspend operator fun invoke() {
                // Fades to fully opaque over 360 ms, starting from the current alpha if
                // interrupted.
                backdropAlpha.animateTo(1f, tween(360, easing = FastOutSlowInEasing))
            }
}
