/*
 * Cleanup for a message's audio effect that first frees the playback gate entry for its key, then
 * resets and releases the player.
 */
package ru.privelor.app.ui.discord

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import ru.privelor.app.ui.chat.AuraPlaybackGate

class MessageAudioDisposer(
    private val soundKey: Any,
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer?
) : DisposableEffectResult {
    override fun dispose() {
        AuraPlaybackGate.release(soundKey)
        // runCatching swallows any exception from reset or release, and a null player skips both
        // calls.
        scope.run { runCatching { player?.reset(); player?.release() } }
    }
}
