/*
 * Disposable-effect result that runs cleanup for a voice-note player when its effect leaves
 * composition or its keys change.
 */
package ru.privelor.app.ui.discord

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import ru.privelor.app.ui.chat.AuraPlaybackGate

class MessageVoiceNoteDisposer(
    private val soundKey: Any?,
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null soundKey skips the gate release. runCatching swallows exceptions thrown by reset
        // or release, for example on a player already released.
        soundKey?.let(AuraPlaybackGate::release); runCatching { player?.reset(); player?.release() }
    }
}
