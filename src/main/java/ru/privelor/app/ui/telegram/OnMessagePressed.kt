/*
 * Opens a message's action menu on press by storing the press position, the message id and the
 * message itself in shared Compose state, after clearing focus and hiding the keyboard.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.privelor.app.data.AuraMessage

class OnMessagePressed(
    private val displayMsg: AuraMessage,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val actionMessage: MutableState<AuraMessage?>,
    private val actionPressInWindow: MutableState<Offset?>,
    private val pressingMsgId: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(pressWin: Offset) {
        // System messages get no menu, except call system messages.
        if (displayMsg.isSystem && !displayMsg.isCallSystem) return
        // Presses are ignored while a menu is already showing, so the first pressed message stays
        // selected.
        if (actionMessage.value != null) return
        focusManager.clearFocus(true)
        keyboard?.hide()
        actionPressInWindow.value = pressWin
        pressingMsgId.value = displayMsg.id
        actionMessage.value = displayMsg
    }
}
