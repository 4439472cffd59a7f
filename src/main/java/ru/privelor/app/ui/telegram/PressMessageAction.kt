/*
 * Press-down handler that marks the message as pressed, using the same eligibility rule as
 * LongPressStart but without setting the action message.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import ru.privelor.app.data.AuraMessage

internal class PressMessageAction(
    private val displayMsg: AuraMessage,
    private val actionMessage: MutableState<AuraMessage?>,
    private val pressingMsgId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val isLocal = !displayMsg.isSystem || displayMsg.isCallSystem
        if (isLocal && actionMessage.value == null) {
            pressingMsgId.value = displayMsg.id
        }
    }
}
