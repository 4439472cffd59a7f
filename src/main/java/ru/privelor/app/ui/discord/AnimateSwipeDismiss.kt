/*
 * Settles a finished vertical swipe by deciding from drag distance and fling velocity whether the
 * surface springs back to 0 or slides out. A dismissal also fades the backdrop in parallel, then
 * reports the close.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.animateSwipeDismiss(
    animY: Animatable<Float, AnimationVector1D>,
    y: Float,
    h: Float,
    velocity: Float,
    onDismiss: () -> Unit,
    backdropAlpha: Animatable<Float, AnimationVector1D>,
    closedBySwipe: MutableState<Boolean>,
    dragY: MutableFloatState,
) {
    // Snapping to the finger position first makes either animation start exactly where the drag
    // stopped.
    animY.snapTo(y)
    // Dismiss when dragged past 18% of the height, or flung fast after a short drag
    val dismiss = y > h * 0.18f || (y > 48f && velocity > 1100f)
    // For h = 1000, y = 200 dismisses, while y = 60 dismisses only when velocity exceeds 1100.
    if (!dismiss) {
        animY.animateTo(0f, tween(220, easing = FastOutSlowInEasing))
        // The drag offset is cleared only on spring-back; the dismiss path leaves it unchanged.
        dragY.floatValue = 0f
        return
    }
    // Launched as a child coroutine so the backdrop fade runs alongside the slide-out instead of
    // after it.
    launch { hideBackdropAfterDismiss(backdropAlpha) }
    animY.animateTo(h + 48f, tween(240, easing = FastOutSlowInEasing))
    // Set before onDismiss, so it already reads true when the callback runs.
    closedBySwipe.value = true
    onDismiss()
}
