/*
 * Reads a five-int list snapshot on each emission. While the tail anchor is flushing mid-scroll
 * away from the tail, it scrolls forward by how much the count grew since the last emission.
 * prevOverflow carries that count between emissions.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ru.privelor.app.ui.chat.TailAnchor

internal class TgChatListFlushCollector(
    private val prevOverflow: Ref.IntRef,
    private val tailAnchor: TailAnchor,
    private val listState: LazyListState,
) : FlowCollector<List<Int>> {

    override suspend fun emit(list: List<Int>) {
        // Indexes 0 to 3 are flags where 1 means true and index 4 is a count, so the list needs at
        // least five entries.
        val scrolling = list[0] == 1
        val atTail = list[1] == 1
        val userMovedAway = list[2] == 1
        val layoutForTail = list[3] == 1
        val itemCount = list[4]
        // При flush докручиваем список на прирост переполнения с прошлого
        // эмита; иначе просто запоминаем текущее значение
        if (
            scrolling &&
            tailAnchor.flush &&
            !atTail &&
            !userMovedAway &&
            !layoutForTail &&
            prevOverflow.element >= 0 &&
            prevOverflow.element < 49 &&
            itemCount > prevOverflow.element &&
            itemCount != Int.MAX_VALUE &&
            listState.canScrollForward
        ) {
            // Example: a previous 10 and a current 14 scroll forward 4; the previous value must be
            // in 0..48.
            val delta = (itemCount - prevOverflow.element).coerceAtLeast(0)
            listState.scroll { scrollBy(delta.toFloat()) }
            // After a corrective scroll the baseline drops to 0, and an Int.MAX_VALUE count is
            // never stored.
            prevOverflow.element = 0
        } else if (itemCount != Int.MAX_VALUE) prevOverflow.element = itemCount
    }
}
