/*
 * Saves the reading position from a four-int layout snapshot: first visible index, its offset, an
 * at-bottom flag and a skip flag at index 3. The index is turned into a nearby message id, and no
 * id means no save.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

internal class ChatPlaceSaver(
    private val keepChatPlace: Boolean,
    private val feedRows: List<DiscordFeedRow>,
    private val onSaveChatPlace: (String, Int, Boolean) -> Unit,
    private val restoredPlaceDelegate: MutableState<Boolean>,
) : suspend (List<Int>) -> Unit {

    private val restoredPlace by restoredPlaceDelegate

    override suspend fun invoke(layoutSnapshot: List<Int>) {
        // With keepChatPlace on, nothing is saved until the earlier place has been restored.
        if (keepChatPlace && !restoredPlace) return
        if (layoutSnapshot[3] == 1) return
        val firstVisibleIndex = layoutSnapshot[0]
        val firstVisibleOffset = layoutSnapshot[1]
        val atBottom = layoutSnapshot[2] == 1
        val anchorId = feedRows.messageIdNear(firstVisibleIndex) ?: return
        onSaveChatPlace(anchorId, firstVisibleOffset, atBottom)
    }
}
