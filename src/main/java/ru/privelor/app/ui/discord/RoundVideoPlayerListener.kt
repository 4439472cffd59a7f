/*
 * Writes ExoPlayer callbacks into Compose state that the round video UI reads: the playing flag,
 * the first-frame flag, the aspect ratio and the progress. The owner creates these holders, and
 * this listener only writes to them.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

import ru.privelor.app.ui.chat.AuraPlaybackGate

/**
 * Колбэки плеера круглого видео: состояние воспроизведения, первый кадр,
 * пропорции кадра. По `STATE_ENDED` сбрасывает прогресс, отпускает звук
 * и вызывает [closeAfterEnd].
 */
internal class RoundVideoPlayerListener(
    private val playing: MutableState<Boolean>,
    private val firstFrame: MutableState<Boolean>,
    private val videoAspect: MutableFloatState,
    private val progress: MutableFloatState,
    private val soundKey: Any,
    private val closeAfterEnd: State<() -> Unit>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onRenderedFirstFrame() {
        firstFrame.value = true
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // A zero or negative dimension is ignored, which keeps the last aspect ratio and avoids
        // dividing by zero.
        if (videoSize.width <= 0 || videoSize.height <= 0) return
        // A pixel ratio of 0.01 or less is replaced by 1, which means square pixels.
        val par = videoSize.pixelWidthHeightRatio.takeIf { it > 0.01f } ?: 1f
        // Display aspect is width times pixel ratio over height, so 1080×1920 with ratio 1 gives
        // 0.5625.
        videoAspect.floatValue = videoSize.width * par / videoSize.height
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            playing.value = false
            progress.floatValue = 0f
            AuraPlaybackGate.release(soundKey)
            // The lambda is read through State when playback ends, so the latest callback the
            // owner stored is the one called.
            closeAfterEnd.value.invoke()
        }
    }
}
