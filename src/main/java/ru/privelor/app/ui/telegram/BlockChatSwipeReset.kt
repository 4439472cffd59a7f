/*
 * Disposable effect result that reports chat swiping as unblocked by passing false to the callback
 * when disposed.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.DisposableEffectResult

internal class BlockChatSwipeReset(
    private val onBlockChatSwipe: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBlockChatSwipe(false)
    }
}
