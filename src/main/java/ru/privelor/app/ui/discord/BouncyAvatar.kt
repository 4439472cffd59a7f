/*
 * Gives an avatar's scale a quick pop: it grows to 1.18 over 90 ms, then eases back to 1 over 160
 * ms.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.animateBouncyAvatar() {
	// Each animateTo suspends until it ends, so the shrink starts only after the grow.
	animateTo(1.18f, tween(90, easing = FastOutSlowInEasing))
	animateTo(1f, tween(160, easing = FastOutSlowInEasing))
}
