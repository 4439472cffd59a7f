/*
 * Turns list drag interactions into shared scroll flags. A drag start marks the finger as down and
 * records that the user dragged and moved away. It also turns off sticking to the bottom and tells
 * tailAnchor the tail was left. Stop and cancel only lower fingerDown, so the other flags stay set
 * until other code resets them, as ScrollToBottomOnLayout does.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.FlowCollector
import ru.privelor.app.ui.chat.TailAnchor

internal class DragInteractionCollector(
    private val tailAnchor: TailAnchor,
    private val fingerDownDelegate: MutableState<Boolean>,
    private val userDraggedDelegate: MutableState<Boolean>,
    private val userMovedAwayDelegate: MutableState<Boolean>,
    private val stickToBottomDelegate: MutableState<Boolean>,
) : FlowCollector<Interaction> {

    private var fingerDown by fingerDownDelegate
    private var userDragged by userDraggedDelegate
    private var userMovedAway by userMovedAwayDelegate
    private var stickToBottom by stickToBottomDelegate

    override suspend fun emit(value: Interaction) {
        // Interaction kinds not matched here fall through and change nothing.
        when (value) {
            is DragInteraction.Start -> {
                fingerDown = true
                userDragged = true
                userMovedAway = true
                stickToBottom = false
                tailAnchor.onUserLeaveTail()
            }
            is DragInteraction.Stop, is DragInteraction.Cancel -> {
                fingerDown = false
            }
        }
    }
}
