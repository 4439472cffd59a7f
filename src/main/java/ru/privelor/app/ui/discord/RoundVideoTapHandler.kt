/*
 * Gesture handler for a round video bubble. A long press passes its position to the current
 * long-press callback, if one is set. A tap calls openViewer and passes along every value and
 * state holder the handler was built with, so openViewer gets the same state objects as the
 * composable that created them.
 */
package ru.privelor.app.ui.discord

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope

/**
 * uploading, data and place are fixed at construction, so a new handler is needed to see new
 * values for them, while longPress and played are State holders that are read at call time.
 */
internal class RoundVideoTapHandler(
    private val longPress: State<((Offset) -> Unit)?>,
    private val uploading: Boolean,
    private val data: String,
    private val place: FloatArray,
    private val coroutineScope: CoroutineScope,
    private val expanded: MutableState<Boolean>,
    private val fromCenter: MutableState<Offset>,
    private val fromSide: MutableFloatState,
    private val closing: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val player: MutableState<ExoPlayer?>,
    private val context: Context,
    private val soundKey: Any,
    private val played: State<() -> Unit>,
    private val reveal: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // longPress.value is read on each long press, so a null callback makes the long press do
        // nothing.
        detectTapGestures(
            onLongPress = { longPress.value?.invoke(it) },
            onTap = {
                openViewer(
                    uploading = uploading, localUri = data, place = place, coroutineScope = coroutineScope,
                    expanded = expanded, fromCenter = fromCenter, fromSide = fromSide, closing = closing,
                    progress = progress, player = player, context = context, soundKey = soundKey,
                    played = played, reveal = reveal,
                )
            },
        )
    }
}
