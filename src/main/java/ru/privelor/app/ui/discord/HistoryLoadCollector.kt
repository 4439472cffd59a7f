/*
 * Requests older history when the emitted first visible index nears the end of the list, unless no
 * more history exists or a load is running.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class HistoryLoadCollector(
    private val historyHasMore: Boolean,
    private val historyLoading: Boolean,
    private val listState: LazyListState,
    private val onLoadOlderHistory: () -> Boolean,
) : FlowCollector<Int> {

    override suspend fun emit(firstVisible: Int) {
        if (!historyHasMore || historyLoading) return
        val total = listState.layoutInfo.totalItemsCount
        if (total <= 0 || firstVisible < 0) return
        // With 50 items this fires from index 47 on; the returned Boolean is ignored.
        if (firstVisible >= total - 3) {
            onLoadOlderHistory()
        }
    }
}
