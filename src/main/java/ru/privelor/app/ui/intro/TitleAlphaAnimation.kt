/*
 * Fades the title alpha to 1 over 600 ms with the default easing, suspending the calling coroutine
 * until the tween is done.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateTitleAlpha(titleAlpha: Animatable<Float, AnimationVector1D>) {
    titleAlpha.animateTo(1f, tween(durationMillis = 600))
}
