/*
 * Drives the scene value to 1 over 1100 ms, the longest tween here, with FastOutSlowInEasing,
 * suspending until it completes or is cancelled.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateScene(scene: Animatable<Float, AnimationVector1D>) {
    scene.animateTo(1f, tween(durationMillis = 1100, easing = FastOutSlowInEasing))
}
