/*
 * Builds a pointer handler on Compose tap detection that reports long-press and tap positions in
 * window coordinates using a shared coordinates holder, and brackets every press with start and
 * end callbacks through handlePress.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.layout.LayoutCoordinates

/** Преобразует локальные координаты long-press/tap в window-координаты, если координаты элемента известны. */
fun tgLongPressHandler(
    onLongPress: (Offset) -> Unit,
    coords: MutableState<LayoutCoordinates?>,
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
    onTap: ((Offset) -> Unit)?,
): PointerInputEventHandler {
    return PointerInputEventHandler {
        fun win(offset: Offset, cb: (Offset) -> Unit) {
            // The holder is read on each event, not when the handler is built, so coordinates set
            // after a later layout are used.
            val c = coords.value
            // Без координат элемента передаём исходную локальную позицию
            cb(if (c != null) c.localToWindow(offset) else offset)
        }
        // The press callbacks also run for presses that become taps or long presses; a null onTap
        // makes taps do nothing.
        detectTapGestures(
            onLongPress = { offset -> win(offset, onLongPress) },
            onPress = { handlePress(onPressStart, onPressEnd) },
            onTap = { offset -> if (onTap != null) win(offset, onTap) },
        )
    }
}
