/*
 * Release handler that clears the pressed-message id only when no action message is set; once one
 * is set, the id stays in place.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import ru.privelor.app.data.AuraMessage

internal class ClearPressingMessageIfNoAction(
    private val actionMessage: MutableState<AuraMessage?>,
    private val pressingMsgId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (actionMessage.value == null) pressingMsgId.value = null
    }
}
