/*
 * Long-press handler that opens the action state for a message: it drops focus, hides the keyboard
 * if one is present, plays a haptic tick, then records the press point, the pressed id and the
 * action message.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.privelor.app.data.AuraMessage

internal class LongPressStart(
    private val displayMsg: AuraMessage,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val context: Context,
    private val actionMessage: MutableState<AuraMessage?>,
    private val actionPressInWindow: MutableState<Offset?>,
    private val pressingMsgId: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(pressInWindow: Offset) {
        // Non-system messages and call-system messages qualify; other system messages ignore the
        // press.
        val isLocal = !displayMsg.isSystem || displayMsg.isCallSystem
        // An action message that is already set blocks a second long press from replacing it.
        if (isLocal && actionMessage.value == null) {
            focusManager.clearFocus(force = true)
            keyboard?.hide()
            tgHapticTick(context)
            actionPressInWindow.value = pressInWindow
            pressingMsgId.value = displayMsg.id
            actionMessage.value = displayMsg
        }
    }
}
