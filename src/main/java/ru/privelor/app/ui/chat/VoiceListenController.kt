/*
 * Plays one voice message at a time through an Android MediaPlayer and exposes its state to the UI
 * as Compose state. play() builds a fresh player and prepares it asynchronously, and the prepared
 * callback then applies the speed, any pending seek and the deferred start. tick() is polled to
 * publish position and to detect the end of the track. A generation counter and identity checks
 * against the current player turn callbacks from released players into no-ops. Every start path
 * first claims the shared playback gate, and releasePlayer() gives it back.
 */
package ru.privelor.app.ui.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class VoiceListenController(private val appContext: Context) {
    /**
     * Observable state that the UI reads and only this class writes.
     */
    var visible by mutableStateOf(false); private set
    var playing by mutableStateOf(false); private set
    var author by mutableStateOf(""); private set
    var sentLabel by mutableStateOf(""); private set
    var speed by mutableFloatStateOf(1f); private set
    var positionMs by mutableLongStateOf(0L); private set
    var durationMs by mutableLongStateOf(0L); private set
    var progress by mutableFloatStateOf(0f); private set
    var activeId by mutableStateOf<String?>(null); private set

    fun isOwner(id: String): Boolean = activeId == id
    /**
     * Called with the message id when a track ends by itself, not on hide or dismiss.
     */
    var onNaturalEnd: ((String) -> Unit)? = null

    private var player: MediaPlayer? = null
    private var sourceUrl: String? = null
    private var prepared = false
    private var pendingStart = false
    /** ratio 0..1 — перемотка ждёт известной длительности. */
    private var pendingSeek: Float? = null
    /**
     * Incremented on each new play(). Callbacks and end detection compare against it so that a
     * stale player cannot finish the current track.
     */
    private var playGen = 0
    /** Разрешает однократную обработку естественного конца трека. */
    private var acceptNaturalEnd = false

    /**
     * The same id and url with a live player only toggle pause. Anything else tears down the old
     * player and starts over, showing knownDurationMs until the real duration arrives.
     */
    fun play(url: String, id: String, author: String, sentLabel: String, knownDurationMs: Long = 0L) {
        if (id.isBlank() || url.isBlank()) return
        if (isOwner(id) && sourceUrl == url && player != null) {
            toggle(); return
        }
        releasePlayer()
        claimSound()
        val gen = ++playGen
        acceptNaturalEnd = true
        activeId = id
        sourceUrl = url
        this.author = author
        this.sentLabel = sentLabel
        positionMs = 0L
        durationMs = knownDurationMs.coerceAtLeast(0L)
        progress = 0f
        visible = true
        playing = false
        prepared = false
        // Start waits until preparation completes, and toggle() or yieldToOther() can change this
        // flag before then.
        pendingStart = true
        pendingSeek = null
        val mp = MediaPlayer()
        player = mp
        val played = runCatching {
            mp.setDataSource(appContext, Uri.parse(url))
            mp.setOnPreparedListener { ready ->
                if (player !== ready) return@setOnPreparedListener
                prepared = true
                val d = ready.duration.toLong()
                // A duration of 50 ms or less counts as unknown and keeps the earlier value.
                if (d > 50L) durationMs = d
                applySpeedNow(ready)
                applyPendingSeek(ready)
                if (pendingStart) {
                    pendingStart = false
                    runCatching { ready.start() }.onSuccess { playing = true }
                }
            }
            mp.setOnCompletionListener { ready ->
                if (player !== ready) return@setOnCompletionListener
                if (playGen != gen) return@setOnCompletionListener
                finishNaturally(id, gen)
            }
            mp.setOnErrorListener { ready, _, _ ->
                if (player === ready) {
                    playing = false
                    releasePlayer()
                }
                // Returning true marks the error as handled, so the completion listener is not
                // invoked afterwards.
                true
            }
            mp.prepareAsync()
        }
        // Setup threw, so the player is dropped and the panel is hidden.
        if (played.isFailure) {
            releasePlayer()
            visible = false
        }
    }

    fun toggle() {
        val mp = player ?: return
        if (playing) {
            runCatching { mp.pause() }
            playing = false
            publishProgress(mp)
            return
        }
        claimSound()
        // Not yet prepared: the request is remembered and the prepared callback starts playback.
        if (!prepared) {
            pendingStart = true
            return
        }
        applySpeedNow(mp)
        runCatching { mp.start() }.onSuccess { playing = true }
    }

    /**
     * Захват через глобальный gate — когда играет другой голос (или заметка),
     * этот контроллер ставится на паузу.
     */
    private fun claimSound() {
        AuraPlaybackGate.claim(this) { yieldToOther() }
    }

    /** Другой воспроизводимый объект забрал звук — ставим наш на паузу. */
    internal fun yieldToOther() {
        // Also cancels a deferred start, so a player that is still preparing does not begin after
        // losing the sound.
        pendingStart = false
        val mp = player
        if (mp != null && playing) {
            runCatching { mp.pause() }
            playing = false
            publishProgress(mp)
        }
    }

    /** Перемотка работает даже пока трек ещё not-prepared —
     *  цель запоминается и применяется после подготовки плеера. */
    fun seekRatio(id: String, ratio: Float) {
        if (!isOwner(id)) return
        // Stored first so that a seek made before preparation, or before the duration is known, is
        // applied later.
        pendingSeek = ratio.coerceIn(0f, 1f)
        val mp = player ?: return
        if (prepared) applyPendingSeek(mp)
    }

    fun hideIfOwner(id: String) {
        if (activeId != id) return
        // Cleared before releasing so that a late completion cannot report a natural end.
        acceptNaturalEnd = false
        releasePlayer()
        visible = false
        playing = false
        activeId = null
        sourceUrl = null
        positionMs = 0L
        progress = 0f
    }

    /** Завершение доигранного трека: скрывает плеер и сообщает onNaturalEnd. */
    private fun finishNaturally(id: String, gen: Int) {
        // Runs at most once per play(): the generation and owner must match, and acceptNaturalEnd
        // is consumed. Both the completion listener and tick() call it.
        if (playGen != gen || activeId != id) return
        if (!acceptNaturalEnd) return
        acceptNaturalEnd = false
        hideIfOwner(id)
        onNaturalEnd?.invoke(id)
    }

    fun dismiss() {
        acceptNaturalEnd = false
        val owner = activeId
        if (owner != null) {
            hideIfOwner(owner)
        } else {
            releasePlayer()
            visible = false
            playing = false
        }
    }

    /**
     * Polled while playing. With durationMs 10000, a raw position of 9930 is past 9920 and
     * finishes the track, while 9600 counts only if the player has already stopped.
     */
    fun tick() {
        val mp = player ?: return
        if (!playing) return
        val currentDuration = runCatching { mp.duration.toLong() }.getOrDefault(0L)
        if (currentDuration > 50L) durationMs = currentDuration
        val raw = runCatching { mp.currentPosition.toLong() }.getOrDefault(-1L)
        if (raw < 0L) return
        // Конец трека: позиция у самой длительности или плеер уже
        // остановился в последние полсекунды.
        val rawFinished = durationMs > 50L && (
            raw >= durationMs - 80L ||
            (!runCatching { mp.isPlaying }.getOrDefault(true) && raw >= durationMs - 500L)
        )
        if (rawFinished) {
            activeId?.let { finishNaturally(it, playGen) }
            return
        }
        // Позиция показывается с отставанием 180 мс и не откатывается назад.
        val pos = (raw - 180L).coerceAtLeast(0L)
        if (pos + 180L < positionMs) return
        positionMs = maxOf(positionMs, pos)
        progress = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    }

    /**
     * Cycles 1 → 1.5 → 2 → 1. A speed outside these steps, such as 0.5, resets to 1.
     */
    fun cycleSpeed() {
        val steps = floatArrayOf(1f, 1.5f, 2f)
        val idx = steps.indexOfFirst { kotlin.math.abs(it - speed) < 0.05f }
        chooseSpeed(if (idx < 0) 1f else steps[(idx + 1) % steps.size])
    }

    fun chooseSpeed(value: Float) {
        speed = value
        player?.let { applySpeedNow(it) }
    }

    /**
     * Performs the same teardown as dismiss().
     */
    fun release() {
        dismiss()
    }

    private fun publishProgress(ready: MediaPlayer) {
        // Falls back to the last published position if the player cannot report one.
        val raw = runCatching { ready.currentPosition.toLong() }.getOrDefault(positionMs)
        positionMs = raw.coerceAtLeast(0)
        progress = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    }

    /**
     * Example: a total of 60000 ms with ratio 0.25 seeks to 15000 ms and sets progress to 0.25.
     */
    private fun applyPendingSeek(ready: MediaPlayer) {
        val ratio = pendingSeek ?: return
        // Пока длительность неизвестна, ratio остаётся отложенным.
        val total = durationMs.takeIf { it > 50L }
            ?: runCatching { ready.duration.toLong() }.getOrDefault(0L)
        if (total <= 0L) return
        pendingSeek = null
        durationMs = total
        val target = (total * ratio).toInt()
        runCatching { ready.seekTo(target) }
        positionMs = target.toLong()
        progress = ratio
        // Если плеер не играет и старт не ожидается — запускаем с точки перемотки.
        if (!playing && !pendingStart) {
            claimSound()
            runCatching { ready.start() }
                .onSuccess { playing = true }
        }
    }

    /**
     * Only a prepared player accepts params, and pitch stays at 1 so the voice is not altered. If
     * playback was not running before, the player is paused again after the change, so adjusting
     * speed never starts it.
     */
    private fun applySpeedNow(ready: MediaPlayer) {
        if (!prepared) return
        val wasPlaying = playing
        runCatching {
            ready.playbackParams = ready.playbackParams.setSpeed(speed).setPitch(1f)
        }.onSuccess {
            if (!wasPlaying) {
                runCatching { ready.pause() }
                playing = false
            }
        }
    }

    /**
     * Nulls player before resetting the old one, so that player's listeners see a different
     * instance and bail out. It also frees the gate and drops any pending start and seek.
     */
    private fun releasePlayer() {
        val old = player
        player = null
        AuraPlaybackGate.release(this)
        prepared = false
        pendingStart = false
        pendingSeek = null
        runCatching {
            old?.reset()
            old?.release()
        }
    }

}
