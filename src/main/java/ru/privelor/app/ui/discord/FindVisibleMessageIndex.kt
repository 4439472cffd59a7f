package ru.privelor.app.ui.discord

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import ru.privelor.app.data.AuraMessage

/**
 * Resolves the visible message id for rawId and its index among the visible messages (reversed),
 * waiting until the snapshot yields a matching result.
 */
class FindVisibleMessageIndex(
    private val messages: List<AuraMessage>,
    private val rawId: String,
) : suspend (CoroutineScope) -> Pair<String, Int> {

    /**
     * Suspends until msgId is found among the visible messages; a result with index -1 is skipped,
     * never returned.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<String, Int> =
        snapshotFlow {
            val albums = messages.buildImageAlbums()
            val msgId = albums.visibleMessageId(rawId)
            // The index counts along the reversed visible list, not along messages.
            val idx = albums.visibleReversed(messages)
                .indexOfFirst { it.id == msgId }
            msgId to idx
        }
            .first { (_, idx) -> idx >= 0 }
}
