/*
 * Mirrors an ExoPlayer's state into Compose state the UI reads: whether it plays, its display
 * aspect ratio and whether a frame has been rendered.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import ru.privelor.app.ui.chat.AuraPlaybackGate

class ChatVideoPlayerListener internal constructor(
    private val player: ExoPlayer,
    private val playingState: MutableState<Boolean>,
    private val videoAspectState: MutableFloatState,
    private val firstFrameState: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playingState.value = isPlaying
        if (isPlaying) {
            // On each start the player claims the gate, handing it a callback that pauses this
            // player.
            AuraPlaybackGate.claim(player) { player.pause() }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val r = displayAspectRatio(videoSize)
        // Ratios at or below 0.01 are skipped, so the last accepted value stays.
        if (r > 0.01f) videoAspectState.floatValue = r
    }

    override fun onRenderedFirstFrame() {
        firstFrameState.value = true
    }
}
