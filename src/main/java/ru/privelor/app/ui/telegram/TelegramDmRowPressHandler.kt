/*
 * Gesture handler for a chat row. Taps call onClick. Long presses report the touch position in
 * window coordinates, together with the row bounds, but only when the menu is enabled. While a
 * finger is down it sets a shared pressing flag. It reads origin and bounds from state that is
 * updated elsewhere.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TelegramDmRowPressHandler(
    private val menuEnabled: Boolean,
    private val onLongPress: (Float, Float, Rect) -> Unit,
    private val windowOrigin: MutableState<Offset>,
    private val rowBounds: MutableState<Rect>,
    private val pressing: MutableState<Boolean>,
    private val onClick: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { tap ->
                if (menuEnabled) {
                    // Tap offsets are row-local, so the window origin is added. For example,
                    // origin (0, 300) plus tap (40, 20) gives (40, 320).
                    onLongPress(
                        windowOrigin.value.x + tap.x,
                        windowOrigin.value.y + tap.y,
                        rowBounds.value,
                    )
                }
            },
            onPress = {
                if (menuEnabled) pressing.value = true
                tryAwaitRelease()
                pressing.value = false
            },
            onTap = {
                onClick()
            },
        )
    }
}
