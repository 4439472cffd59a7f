/*
 * Turns the chat list's drag interactions into shared Compose flags. A drag start marks the finger
 * as down and records that the user dragged and moved away. It also clears stick-to-bottom and
 * tells both the tail anchor and the reading callback that the list has left the tail. Stop or
 * cancel only lowers the finger flag, so the other flags stay set until other code resets them.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ru.privelor.app.ui.chat.TailAnchor

internal class TgChatListDragCollector(
    private val tailAnchor: TailAnchor,
    private val onReadingAtTail: (Boolean) -> Unit,
    private val fingerDown: MutableState<Boolean>,
    private val userDragged: MutableState<Boolean>,
    private val userMovedAway: MutableState<Boolean>,
    private val stickToBottom: MutableState<Boolean>,
) : FlowCollector<Interaction> {

    override suspend fun emit(interaction: Interaction) {
        when (interaction) {
            // Сразу при касании: палец в ленте — прилипание к низу снимаем
            // и уходим с хвоста
            is DragInteraction.Start -> {
                fingerDown.value = true
                userDragged.value = true
                userMovedAway.value = true
                stickToBottom.value = false
                tailAnchor.onUserLeaveTail()
                onReadingAtTail(false)
            }
            is DragInteraction.Stop, is DragInteraction.Cancel ->
                fingerDown.value = false
            else -> Unit
        }
    }
}
