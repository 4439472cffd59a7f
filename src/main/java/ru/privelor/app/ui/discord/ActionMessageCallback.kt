/*
 * Opens the action target for a tapped message, ignoring system and still-uploading messages. If
 * the keyboard still lifts the layout by more than 6 dp, the message is only stored as pending.
 * Otherwise focus is cleared, the keyboard is hidden and the message becomes the action message at
 * once.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.privelor.app.data.AuraMessage

class ActionMessageCallback(
    private val msg: AuraMessage,
    private val keyboardBottomState: State<Dp>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val pendingActionMessageDelegate: MutableState<AuraMessage?>,
    private val actionMessageDelegate: MutableState<AuraMessage?>,
) : () -> Unit {

    private var pendingActionMessage by pendingActionMessageDelegate
    private var actionMessage by actionMessageDelegate

    override fun invoke() {
        if (msg.isSystem || msg.isUploading) return
        // Either state being set blocks the tap, so a message already waiting or shown is never
        // replaced.
        if (pendingActionMessage != null || actionMessage != null) return
        if (keyboardBottomState.value > 6.dp) {
            pendingActionMessage = msg
        } else {
            focusManager.clearFocus(force = true)
            keyboard?.hide()
            actionMessage = msg
        }
    }
}
