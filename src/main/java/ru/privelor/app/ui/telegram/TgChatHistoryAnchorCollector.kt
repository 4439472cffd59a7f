/*
 * Copies the id and offset from each emitted pair into the anchor states, but only while following
 * is on and the message count given at construction still equals the starting count.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class TgChatHistoryAnchorCollector(
    private val messagesSize: Int,
    private val sizeWhenStarted: Int,
    private val historyFollowState: MutableState<Boolean>,
    private val historyAnchorIdState: MutableState<String?>,
    private val historyAnchorOffsetState: MutableIntState,
) : FlowCollector<Pair<String?, Int>?> {

    override suspend fun emit(pair: Pair<String?, Int>?) {
        if (!historyFollowState.value) return
        // Both sizes are fixed when the collector is built, so a mismatch such as 40 versus 41
        // makes every pair a no-op.
        if (pair == null ||
            messagesSize != sizeWhenStarted
        ) {
            return
        }
        val (id, offset) = pair
        // A null or blank id leaves the previous id and offset untouched.
        if (id.isNullOrBlank()) return
        historyAnchorIdState.value = id
        historyAnchorOffsetState.intValue = offset
    }
}
