/*
 * Collects pairs of list position flags and turns them into the chats-scrolled-away state.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatsScrolledAwayCollector(
    private val chatsScrolledAway: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {

    /**
     * At the top the flag becomes true unless the list is also at the end. At the end alone it
     * clears. Elsewhere it keeps its last value, so (false, false) leaves it unchanged.
     */
    override suspend fun emit(pair: Pair<Boolean, Boolean>) {
        val (atTop, atEnd) = pair
        if (atTop) {
            setChatsScrolledAway(chatsScrolledAway, !atEnd)
        } else if (atEnd) {
            setChatsScrolledAway(chatsScrolledAway, false)
        }
    }
}
