/*
 * Opens the photo viewer on one message's media as a single image at index 0.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.ui.discord.ChatPhotoViewerState
import ru.privelor.app.ui.discord.mediaUrlForMessage

class OpenPhotoViewer(
    private val displayMsg: AuraMessage,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val avatarsByUserId: Map<String, String>,
    private val photoViewer: MutableState<ChatPhotoViewerState?>,
) : () -> Unit {
    override fun invoke() {
        // Returns with no side effects when the message has no media URL, so focus and keyboard
        // stay as they are.
        val url = mediaUrlForMessage(displayMsg) ?: return
        focusManager.clearFocus(true)
        keyboard?.hide()
        // The header avatar comes from avatarsByUserId when the user has an entry, otherwise from
        // the message's own avatarUrl.
        photoViewer.value = ChatPhotoViewerState(
            listOf(url),
            0,
            displayMsg.nick,
            avatarsByUserId[displayMsg.userId] ?: displayMsg.avatarUrl,
            displayMsg.userId,
        )
    }
}
