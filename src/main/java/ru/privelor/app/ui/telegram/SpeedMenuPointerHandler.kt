/*
 * Builds a tap handler that shares the speedMenu flag with its caller; a long press sets it true.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import ru.privelor.app.ui.chat.VoiceListenController

internal fun speedMenuPointerHandler(
    speedMenu: MutableState<Boolean>,
    controller: VoiceListenController,
): PointerInputEventHandler = PointerInputEventHandler {
    // A tap clears the flag first, then calls cycleSpeed on the controller.
    detectTapGestures(
        onLongPress = { speedMenu.value = true },
        onTap = {
            speedMenu.value = false
            controller.cycleSpeed()
        },
    )
}
