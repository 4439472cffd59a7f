/*
 * Settles a released sheet drag: either slides the sheet below its height while fading the
 * backdrop, then reports dismissal, or animates it back to zero and clears the drag value.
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

/** Drag the sheet down to dismiss (velocity-aware). */
internal suspend fun CoroutineScope.dismissSheetBySwipe(
    animY: Animatable<Float, AnimationVector1D>,
    y: Float,
    h: Float,
    velocity: Float,
    animationsEnabled: Boolean,
    onDismiss: () -> Unit,
    backdropAlpha: Animatable<Float, AnimationVector1D>,
    closedBySwipe: MutableState<Boolean>,
    dragY: MutableFloatState,
) {
    animY.snapTo(y)
    // Dismisses past 18% of h, or past 48 when velocity exceeds 1100; with h=1000, y=200 dismisses
    // while y=100 needs a fast fling.
    val dismiss = y > h * 0.18f || (y > 48f && velocity > 1100f)
    if (dismiss) {
        // The child coroutine lets the fade overlap the slide.
        launch { fadeBackdropOut(backdropAlpha, if (animationsEnabled) 220 else 0) }
        animY.animateTo(h + 48f, tween(if (animationsEnabled) 240 else 0, easing = FastOutSlowInEasing))
        closedBySwipe.value = true
        onDismiss()
    } else {
        animY.animateTo(0f, tween(if (animationsEnabled) 220 else 0, easing = FastOutSlowInEasing))
        dragY.floatValue = 0f
    }
}
