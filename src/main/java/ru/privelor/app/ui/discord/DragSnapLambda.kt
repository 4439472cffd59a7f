/*
 * Adds one vertical drag delta to the sheet offset, clamped at zero, and dismisses once the offset
 * passes the threshold.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun dragSnapLambda(
    dragY: Animatable<Float, AnimationVector1D>,
    amount: Float,
    dismissThresholdPx: Float,
    onDismiss: () -> Unit,
    selected: MutableState<List<Uri>>,
) {
    // With a threshold of 300, an offset of 280 plus 30 becomes 310, so the selection is cleared
    // and onDismiss runs.
    val next = (dragY.value + amount).coerceAtLeast(0f)
    dragY.snapTo(next)
    if (next > dismissThresholdPx) {
        selected.value = emptyList()
        onDismiss()
    }
}
