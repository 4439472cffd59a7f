/*
 * Draws one entry of the forward-target list as a DM row with a chosen preview line. A tap reports
 * the dm and its title through onPick.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.privelor.app.data.AuraDm
import ru.privelor.app.ui.discord.DmPeer

/** Строка списка выбора чата для пересылки. */
class TgForwardItemContent(
    private val items: List<Triple<AuraDm, String, DmPeer>>,
    private val meId: String,
    private val onPick: (AuraDm, String) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Each item bundles the dm, its display title and the peer whose avatar and id the row
        // shows; index must lie within items.
        val (dm, title, peer) = items[index]
        val preview =
            when {
                // A non-blank lastPreview takes priority over the saved-chat caption, and any
                // other chat gets an empty preview.
                dm.lastPreview.isNotBlank() -> dm.lastPreview
                dm.isSaved -> "Заметки и файлы для себя"
                else -> ""
            }
        TelegramDmRow(
            dm = dm,
            meId = meId,
            title = title,
            peerAvatarUrl = peer.avatarUrl,
            peerId = peer.id,
            previewText = preview,
            unreadCount = 0,
            onClick = { onPick(dm, title) },
        )
    }
}
