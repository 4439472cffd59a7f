/*
 * Turns pointer input on a message row into press feedback and one action: a tap and a long press
 * both call onLongPress.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MessageRowPressHandler(
    private val onLongPress: () -> Unit,
    private val pressing: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { onLongPress() },
            onPress = {
                pressing.value = true
                try {
                    tryAwaitRelease()
                } finally {
                    // This runs in finally so the flag clears even when the press is cancelled,
                    // and no row stays shown as pressed.
                    pressing.value = false
                }
            },
            onTap = { onLongPress() },
        )
    }
}
