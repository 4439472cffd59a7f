/*
 * Tears down a chat video player when its Compose effect leaves.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import ru.privelor.app.ui.chat.AuraPlaybackGate

class ChatVideoPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: ChatVideoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // The gate and listener are let go first; the player is released last.
        AuraPlaybackGate.release(player)
        player.removeListener(listener)
        player.release()
    }
}
