/*
 * Reports the tail state for each scroll snapshot, then saves the anchor message and offset unless
 * a restore is pending or the layout is moving.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState

internal fun saveChatPlaceFromState(
    list: List<Int>,
    onReadingAtTail: (Boolean) -> Unit,
    keepChatPlace: Boolean,
    chatRows: List<TgChatRow>,
    onSaveChatPlace: (String, Int, Boolean) -> Unit,
    restoredPlace: MutableState<Boolean>,
) {
    // The order is first index, offset, atBottom, layoutMoving; both flags use 1 for true.
    val (firstIdx, firstOff, atBottom, layoutMoving) = list
    onReadingAtTail(atBottom == 1)
    if (keepChatPlace && !restoredPlace.value) return
    if (layoutMoving == 1) return
    val anchorId = messageIdNear(chatRows, firstIdx) ?: return
    onSaveChatPlace(anchorId, firstOff, atBottom == 1)
}
