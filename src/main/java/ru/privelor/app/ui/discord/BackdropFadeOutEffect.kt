/*
 * Fades a shared backdrop alpha down to 0 and suspends until the animation ends or is cancelled.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal class BackdropFadeOutEffect(
    private val backdropAlpha: Animatable<Float, AnimationVector1D>
) {

    suspend operator fun invoke() {
                // Takes 340 ms whatever the current alpha is.
                backdropAlpha.animateTo(0f, tween(340, easing = FastOutSlowInEasing))
            }
}
