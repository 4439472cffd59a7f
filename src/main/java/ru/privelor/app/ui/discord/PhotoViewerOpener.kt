/*
 * Opens the chat photo viewer at a chosen image. It drops focus, hides the keyboard, then stores a
 * new viewer state in the shared MutableState.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PhotoViewerOpener(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val photoViewer: MutableState<ChatPhotoViewerState?>
) : (List<String>, Int, String, String?, String?) -> Unit {
    override fun invoke(
        urls: List<String>,
        index: Int,
        nick: String,
        createdAtMs: String?,
        serverId: String?
    ) {
        // Focus and keyboard are cleared before the viewer state is set. With force = true, focus
        // is cleared even when the focused node would decline.
        focusManager.clearFocus(force = true)
        keyboard?.hide()
        setPhotoViewer(
            photoViewer,
            ChatPhotoViewerState(
                urls = urls,
                startIndex = index,
                senderNick = nick,
            )
        )
    }
}
