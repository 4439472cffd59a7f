/*
 * Finishes a swipe-back gesture: the panel either slides back to rest or slides fully off by width
 * w, after which the back callback runs.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal suspend fun animateSwipeBack(
  animX: Animatable<Float, AnimationVector1D>,
  x: Float,
  w: Float,
  velocity: Float,
  flingMs: Int,
  openMs: Int,
  closedBySwipe: MutableState<Boolean>,
  dragX: MutableFloatState,
  onBack: () -> Unit,
) {
  // Snapping first makes either animation start from where the drag was released.
  animX.snapTo(x)
  // Close when dragged past 22% of the width or flung fast enough
  val shouldFling = x > w * 0.22f || velocity > 1100f
  // Example: with w = 1000, a slow release at x = 200 stays below 220, so the panel returns to 0.
  if (!shouldFling) {
    animX.animateTo(0f, tween(openMs, easing = FastOutSlowInEasing))
    dragX.floatValue = 0f
    return
  }
  animX.animateTo(w, tween(flingMs, easing = FastOutSlowInEasing))
  // The flag is set before onBack, so it is already true during that call.
  closedBySwipe.value = true
  onBack()
}
