/*
 * Springs the given animatable up to 1 with an underdamped, overshooting spring, suspending until
 * it settles.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateAppear(appear: Animatable<Float, AnimationVector1D>) {
    appear.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 520f))
}
