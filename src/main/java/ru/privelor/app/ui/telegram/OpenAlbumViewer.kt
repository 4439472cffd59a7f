/*
 * Opens the full-screen photo viewer over an album, or over just this message when no album is
 * given, starting near the tapped index.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.ui.discord.ChatPhotoViewerState
import ru.privelor.app.ui.discord.mediaUrlForMessage

class OpenAlbumViewer(
    private val album: List<AuraMessage>?,
    private val displayMsg: AuraMessage,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val avatarsByUserId: Map<String, String>,
    private val photoViewer: MutableState<ChatPhotoViewerState?>,
) : (Int) -> Unit {
    override fun invoke(startIndex: Int) {
        // Messages without a media URL are skipped: with three messages where the middle one has
        // none, urls holds two entries.
        val urls = (album ?: listOf(displayMsg)).mapNotNull { mediaUrlForMessage(it) }
        // Stops when nothing has media, which also keeps lastIndex at zero or above for coerceIn.
        if (urls.isEmpty()) return
        focusManager.clearFocus(true)
        keyboard?.hide()
        // The start index is clamped into range, so 5 with two urls becomes 1; the header uses the
        // pressed message's author.
        photoViewer.value = ChatPhotoViewerState(
            urls,
            startIndex.coerceIn(0, urls.lastIndex),
            displayMsg.nick,
            avatarsByUserId[displayMsg.userId] ?: displayMsg.avatarUrl,
            displayMsg.userId,
        )
    }
}
