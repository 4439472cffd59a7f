package ru.privelor.app.ui.discord

import androidx.compose.runtime.DisposableEffectResult

/** Снимает блок горизонтального свайпа чатов при уходе с экрана чата. */
internal class BlockChatSwipeDisposable(
    private val onBlockChatSwipe: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * This always unblocks, whatever state the block was in.
     */
    override fun dispose() {
        onBlockChatSwipe(false)
    }
}
