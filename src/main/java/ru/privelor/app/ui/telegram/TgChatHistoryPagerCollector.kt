package ru.privelor.app.ui.telegram

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * historyHasMore and historyLoading are captured when the collector is built and never change for
 * this instance.
 */
internal class TgChatHistoryPagerCollector<T>(
    private val historyHasMore: Boolean,
    private val historyLoading: Boolean,
    private val listState: LazyListState,
    private val onLoadOlderHistory: () -> Boolean,
    private val historyPagerArmed: MutableState<Boolean>,
    private val historyScrollLock: MutableState<Boolean>,
    private val historyAnchorId: MutableState<String?>,
    private val historyAnchorOffset: MutableIntState,
    private val historyFollow: MutableState<Boolean>,
    private val rows: State<List<TgChatRow>>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val firstVisible = value.first
        // Loads older history only when armed, more is available, nothing is loading or locked,
        // and the first visible index is 0 or 1.
        if (!historyPagerArmed.value) return
        if (!historyHasMore || historyLoading || historyScrollLock.value) return
        if (firstVisible > 1) return
        // Skip while the tail overflow is known and no more than 48.
        val tailEdgeOverflow = listState.tailOverflow()
        if (tailEdgeOverflow != Int.MAX_VALUE && tailEdgeOverflow <= 48) return
        // The anchor is the first message on screen, past a day row or the divider. Without one nothing is changed.
        val (anchorKey, anchorOffset) = listState.firstVisibleMessage(rows.value) ?: return
        // Anchor, offset, follow flag and lock are set before the load call. The lock blocks
        // further triggers until something clears it.
        historyAnchorId.value = anchorKey
        historyAnchorOffset.intValue = anchorOffset
        historyFollow.value = true
        historyScrollLock.value = true
        // Roll back the anchor and lock when no load was started.
        if (!onLoadOlderHistory()) {
            historyFollow.value = false
            historyAnchorId.value = null
            historyScrollLock.value = false
        }
    }
}
