/*
 * Handles one five-int list snapshot per call. It updates the tail anchor and reports whether the
 * user is reading at the tail, then decides stick-to-bottom. Scrolling or having moved away always
 * clears sticking, and a layout off the tail clears it unless content grew. At the tail it waits
 * 180 ms and re-sticks only if the finger is up, no scroll runs and the list still rests at the
 * tail. laidOutCount carries the previous count between calls.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import ru.privelor.app.ui.chat.TailAnchor

internal suspend fun tgChatListLayout(
    list: List<Int>,
    laidOutCount: Ref.IntRef,
    tailAnchor: TailAnchor,
    onReadingAtTail: (Boolean) -> Unit,
    messageMenuNow: State<Boolean>,
    listState: LazyListState,
    missedBelow: MutableIntState,
    stickToBottom: MutableState<Boolean>,
    fingerDown: MutableState<Boolean>,
    userDragged: MutableState<Boolean>,
) {
        val scrolling = list[0] == 1
        val atTail = list[1] == 1
        val userMovedAway = list[2] == 1
        val layoutForTail = list[3] == 1
        val itemCount = list[4]
        // A negative previous count never counts as growth, while 20 then 23 does; the new count
        // is stored right away either way.
        val contentGrew = laidOutCount.element >= 0 && itemCount > laidOutCount.element
        laidOutCount.element = itemCount
        tailAnchor.onLayout(itemCount, atTail, scrolling || userMovedAway)
        // "Читает с низа": меню сообщения закрыто, список у хвоста и дальше
        // прокручивать некуда
        onReadingAtTail(!messageMenuNow.value && atTail && !listState.canScrollForward)
        // This check comes after the anchor and reading updates, so those run even when sticking
        // is cleared.
        if (scrolling || userMovedAway) {
            stickToBottom.value = false
            return
        }
        if (!layoutForTail) return
        if (!atTail) {
            // Не у хвоста: прилипание снимаем, если содержимое не подросло
            if (!contentGrew) stickToBottom.value = false
            return
        }
        // Даём лэйауту успокоиться (~180 мс), прежде чем снова прилипнуть к низу
        delay(180)
        // State is read again after the delay because a drag or scroll may have started meanwhile.
        val resting = !fingerDown.value &&
            !listState.isScrollInProgress &&
            isRestingAtTail(listState)
        if (!resting) return
        userDragged.value = false
        stickToBottom.value = true
        missedBelow.intValue = 0
}
