/*
 * Captures focus, keyboard, chat identity and callback values once, so a click handler can later
 * call openPeerProfile with no arguments.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import ru.privelor.app.data.AuraDm

internal class PeerProfileOpener(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val isGroupChat: Boolean,
    private val groupDm: AuraDm,
    private val peerId: String,
    private val onOpenProfile: (String, String, String) -> Unit,
    private val title: String,
    private val avatarUrl: String,
    private val groupInfoOpen: MutableState<Boolean>
) : () -> Unit {
    /**
     * Each field is passed unchanged by name. The values are fixed at construction, so a new
     * instance is needed when the chat, title, avatar or peer changes.
     */
    override fun invoke() {
        openPeerProfile(
            focusManager = focusManager,
            keyboard = keyboard,
            isGroupChat = isGroupChat,
            groupDm = groupDm,
            peerId = peerId,
            onOpenProfile = onOpenProfile,
            title = title,
            avatarUrl = avatarUrl,
            groupInfoOpen = groupInfoOpen
        )
    }
}
