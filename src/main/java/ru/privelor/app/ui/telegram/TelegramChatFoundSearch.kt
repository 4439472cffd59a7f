/*
 * Suspends until a searched message shows up among the chat rows. A snapshot flow recomputes the
 * row id and its index whenever either state changes, and returns the first pair that
 * hasFoundIndex accepts.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import ru.privelor.app.ui.discord.ImageAlbumIndex

/** Ждём появления искомого сообщения в items (без фиксированной задержки). */
internal suspend fun awaitVisibleRow(
    rawId: String,
    albumIndexLatest: State<ImageAlbumIndex>,
    chatRowsLatest: State<List<TgChatRow>>,
): Pair<String, Int> {
    return snapshotFlow {
        visibleRowAndIndex(rawId, albumIndexLatest, chatRowsLatest)
    }.first(::hasFoundIndex)
}

private fun visibleRowAndIndex(
    rawId: String,
    albumIndexLatest: State<ImageAlbumIndex>,
    chatRowsLatest: State<List<TgChatRow>>,
): Pair<String, Int> {
    val albumIndex = albumIndexLatest.value
    val rows = chatRowsLatest.value
    // rowId comes from the album index, not straight from rawId.
    val rowId = albumIndex.visibleMessageId(rawId)
    // indexOfFirst gives -1 when no message row has that id, including on empty rows.
    val idx = rows.indexOfFirst { it is TgChatRow.Msg && it.msg.id == rowId }
    return rowId to idx
}
