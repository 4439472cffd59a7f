/*
 * Cleanup result for an effect that owns an ExoPlayer. On dispose it detaches the listener, frees
 * the AuraPlaybackGate entry under soundKey, and then releases the player.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import ru.privelor.app.ui.chat.AuraPlaybackGate

internal class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val soundKey: Any,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Снять слушатель, отпустить звук и освободить плеер, не падая на ошибке release().
        player.removeListener(listener)
        AuraPlaybackGate.release(soundKey)
        runCatching { player.release() }
    }
}
