/*
 * Binds the GIF-mode callback and local dock-mode state so selectDockMode can be passed as a
 * one-argument mode callback.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState

internal class DockModeSelection(
    private val onGifModeChange: (Boolean) -> Unit,
    private val dockModeLocal: MutableState<TgEmojiDockMode>,
) : (TgEmojiDockMode) -> Unit {
    override fun invoke(mode: TgEmojiDockMode) {
        selectDockMode(onGifModeChange, dockModeLocal, mode)
    }

}
