package ru.privelor.app.ui.telegram

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

// === Прокрутка в конец после полной отрисовки ===

/**
 * Выравнивает хвост списка по низу viewport, ждёт следующий кадр Compose и выравнивает повторно.
 */
suspend fun scrollToBottomAfterFrame(listState: LazyListState) {
    // Aligns right away so the list does not stay at its old position while waiting for the frame.
    alignTailToViewportEnd(listState)
    // Повторное выравнивание после кадра, когда layout уже обновлён.
    withFrameNanos { }
    alignTailToViewportEnd(listState)
}
