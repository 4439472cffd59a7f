/*
 * Reacts to each list layout observation by deciding whether the chat should stick to its bottom.
 * The observation is read as an empty flag at 0, an at-bottom flag at 1 and the item total at 3.
 * laidOutCount keeps the previous total between calls, and a negative value means no layout has
 * been seen yet. The new total always reaches tailAnchor before any flag changes.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import ru.privelor.app.ui.chat.TailAnchor

internal class ScrollToBottomOnLayout(
    private val laidOutCount: Ref.IntRef,
    private val tailAnchor: TailAnchor,
    private val listState: LazyListState,
    private val unreadDividerMessageId: String?,
    private val stickToBottomDelegate: MutableState<Boolean>,
    private val fingerDownDelegate: MutableState<Boolean>,
    private val didScrollToUnreadDividerDelegate: MutableState<Boolean>,
    private val userDraggedDelegate: MutableState<Boolean>,
    private val pinUnreadDelegate: MutableState<Boolean>,
    private val missedBelowDelegate: MutableIntState,
    private val didInitialPlaceDelegate: MutableState<Boolean>,
) : suspend (List<Int>) -> Unit {

    private var stickToBottom by stickToBottomDelegate
    private val fingerDown by fingerDownDelegate
    private val didScrollToUnreadDivider by didScrollToUnreadDividerDelegate
    private var userDragged by userDraggedDelegate
    private var pinUnread by pinUnreadDelegate
    private var missedBelow by missedBelowDelegate
    private var didInitialPlace by didInitialPlaceDelegate

    override suspend fun invoke(obs: List<Int>) {
        val empty = obs[0] == 1
        val atBottom = obs[1] == 1
        val total = obs[3]
        // The first observation never counts as growth, so going from -1 to 20 items leaves grew
        // false.
        val firstLayoutObservation = laidOutCount.element < 0
        val grew = !firstLayoutObservation && total > laidOutCount.element
        laidOutCount.element = total
        tailAnchor.onLayout(total, atBottom, empty)
        when {
            empty -> stickToBottom = false
            atBottom -> {
                // After 180 ms the live list state is checked again. The reset is skipped while a
                // finger is down, a scroll is running, or the first item is not at index 0 within
                // 48 px.
                delay(180)
                when {
                    fingerDown -> {}
                    listState.isScrollInProgress -> {}
                    listState.firstVisibleItemIndex == 0 &&
                        listState.firstVisibleItemScrollOffset <= 48 -> {
                        when {
                            // Sticking is restored only when there is no unread divider or it was
                            // already scrolled to; otherwise nothing changes.
                            unreadDividerMessageId.isNullOrBlank() -> {
                                userDragged = false
                                stickToBottom = true
                                pinUnread = false
                                missedBelow = 0
                                didInitialPlace = true
                            }
                            didScrollToUnreadDivider -> {
                                userDragged = false
                                stickToBottom = true
                                pinUnread = false
                                missedBelow = 0
                                didInitialPlace = true
                            }
                        }
                    }
                }
            }
            // When not at the bottom, sticking is dropped unless the item count just grew, so
            // items arriving below keep the current stick state.
            !grew -> stickToBottom = false
        }
    }
}
