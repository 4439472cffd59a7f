/*
 * Flow collector that copies each incoming Boolean into the read-all-unread state.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Пока разделитель непрочитанных скрывается, флаг «всё прочитано» не обновляем.

internal class UnreadDividerCollector(
    private val hidingUnreadDivider: MutableState<Boolean>,
    private val readAllUnread: MutableState<Boolean>,
) : FlowCollector<Boolean> {

    /**
     * Values that arrive while hiding are dropped, not queued, so the flag only catches up on the
     * next emission after hiding ends.
     */
    override suspend fun emit(value: Boolean) {
        if (isUnreadDividerHiding(hidingUnreadDivider)) return
        setReadAllUnread(readAllUnread, value)
    }
}
