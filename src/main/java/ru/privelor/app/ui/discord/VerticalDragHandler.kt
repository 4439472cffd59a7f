/*
 * Turns vertical pointer drags into sheet offset changes and a final settle step. Each drag delta
 * is applied in a newly launched coroutine through dragSnapLambda, which can dismiss the sheet in
 * the middle of a gesture. When the gesture ends or is cancelled, settleOrDismiss gets the same
 * shared state plus dismissEnabled.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VerticalDragHandler(
    private val scope: CoroutineScope,
    private val dismissEnabled: MutableState<Boolean>,
    private val density: Density,
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit,
    private val selected: MutableState<List<Uri>>,
    private val dismissThresholdPx: Float,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Density is qualified with the class because, inside this PointerInputScope receiver, a
        // bare density would resolve to the scope's own Float density instead of the Density
        // object passed in.
        detectVerticalDragGestures(
            onVerticalDrag = { _, amount ->
                scope.launch {
                    dragSnapLambda(
                        dragY = dragY,
                        amount = amount,
                        dismissThresholdPx = dismissThresholdPx,
                        onDismiss = onDismiss,
                        selected = selected,
                    )
                }
            },
            onDragEnd = { settleOrDismiss(scope, dismissEnabled, this@VerticalDragHandler.density, dragY, onDismiss, selected) },
            onDragCancel = { settleOrDismiss(scope, dismissEnabled, this@VerticalDragHandler.density, dragY, onDismiss, selected) },
        )
    }
}
