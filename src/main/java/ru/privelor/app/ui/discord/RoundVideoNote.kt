/*
 * Shows a circular video note inline and, when expanded, in a full-screen dialog viewer that grows
 * out of the note's position. All per-note state (player, playing flag, progress, first-frame
 * flag, video aspect, expanded and closing flags, the reveal animation and the layout bounds) is
 * remembered with the resolved media source as key, so a new source starts from fresh state. The
 * inline Box writes its screen center and width into bounds on every layout, and the viewer
 * interpolates from those bounds to a centered full-width disc as reveal runs from 0 to 1. The
 * ExoPlayer is created on first playback; a DisposableEffect attaches a listener that shares the
 * state holders, and a frame-clock loop smooths progress for the ring. Closing pauses playback and
 * animates reveal back to 0, and only then clears expanded.
 */
package ru.privelor.app.ui.discord

import android.view.TextureView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.privelor.app.data.AuraAttachment
import ru.privelor.app.data.ChatMediaThumbs
import ru.privelor.app.data.absoluteMediaUrl
import ru.privelor.app.ui.chat.AuraPlaybackGate
import kotlin.math.roundToInt

/**
 * Round video note: a circular poster with a play glyph, an upload-cancel ring
 * while uploading and a duration pill. Tapping expands it into a dialog viewer
 * that grows from the note's on-screen position and plays the video.
 */
@Composable
fun RoundVideoNote(
    attachment: AuraAttachment,
    localMediaUri: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    uploadProgress: Float? = null,
    onCancelUpload: (() -> Unit)? = null,
    onLongPress: ((Offset) -> Unit)? = null,
    onPlayed: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Source priority: a non-blank local URI, then the absolute form of the attachment URL, then
    // the raw URL when no absolute form is returned. A blank result disables playback in
    // startPlayback.
    val data =
        localMediaUri?.takeIf { it.isNotBlank() } ?: absoluteMediaUrl(attachment.url) ?: attachment.url
    // A non-blank attachment thumb is made absolute when possible; otherwise
    // ChatMediaThumbs.poster supplies it. The result may be null, which is why later checks use
    // isNullOrBlank.
    val thumb =
        attachment.thumb.takeIf { it.isNotBlank() }?.let { absoluteMediaUrl(it) ?: it }
            ?: ChatMediaThumbs.poster(attachment.url)

    // A fresh object per source, compared by identity, used as this note's key for
    // AuraPlaybackGate and handed to the listener, the disposable and the tap handler.
    val soundKey = remember(data) { Any() }
    // The State object itself is kept next to the delegate so RoundVideoTapHandler can receive the
    // same holder by reference.
    val playerState = remember(data) { mutableStateOf<ExoPlayer?>(null) }
    var player by playerState
    val playingState = remember(data) { mutableStateOf(false) }
    val playing by playingState
    // Playback position as a fraction from 0 to 1, written by the frame loop below and read by the
    // viewer's ring.
    val progress = remember(data) { mutableFloatStateOf(0f) }
    val firstFrameState = remember(data) { mutableStateOf(false) }
    var firstFrame by firstFrameState
    // Read by the viewer as width over height; it starts at 1, a square frame.
    val videoAspectState = remember(data) { mutableFloatStateOf(1f) }
    val videoAspect by videoAspectState
    val expandedState = remember(data) { mutableStateOf(false) }
    var expanded by expandedState
    val closingState = remember(data) { mutableStateOf(false) }
    var closing by closingState
    val fromCenterState = remember(data) { mutableStateOf(Offset.Zero) }
    var fromCenter by fromCenterState
    val fromSideState = remember(data) { mutableFloatStateOf(0f) }
    var fromSide by fromSideState
    // 0 means the note sits inline, 1 means the viewer is fully expanded; the dialog size,
    // position and scrim all follow it.
    val reveal = remember(data) { Animatable(0f) }
    // Screen center x, center y and width of the note, filled on layout.
    val bounds = remember(data) { FloatArray(3) }
    val scope = rememberCoroutineScope()
    val uploading = uploadProgress != null
    // The rememberUpdatedState holders let long-lived handlers and effects call the newest
    // callbacks without restarting.
    val played by rememberUpdatedState(onPlayed)
    val longPressState = rememberUpdatedState(onLongPress)
    // Wraps the nullable onPlayed in a non-null lambda, so a holder can invoke it without a null
    // check.
    val playedState = rememberUpdatedState<() -> Unit> { onPlayed?.invoke() }

    // Passes AuraPlaybackGate a callback that pauses this note's current player.
    fun claimSound() {
        AuraPlaybackGate.claim(soundKey) { player?.pause() }
    }

    // Does nothing while uploading or with a blank source. The first call builds a player that
    // starts as soon as it is prepared. Later calls resume the existing one.
    fun startPlayback() {
        if (uploading || data.isBlank()) return
        val existing = player
        if (existing == null) {
            val created =
                runCatching {
                    ExoPlayer.Builder(context.applicationContext).build().apply {
                        setMediaItem(mediaPlayItem(context, data))
                        repeatMode = Player.REPEAT_MODE_OFF
                        prepare()
                        playWhenReady = true
                    }
                }.getOrNull()
            if (created != null) {
                // Setting player restarts the DisposableEffect and the progress LaunchedEffect,
                // both keyed on it.
                player = created
                claimSound()
                played?.invoke()
            }
        } else {
            // Returning after the clip finished → start from the top.
            if (existing.playbackState == Player.STATE_ENDED) {
                // Progress is reset together with the seek, so the ring does not stay full when
                // the clip restarts.
                existing.seekTo(0L)
                progress.floatValue = 0f
            }
            claimSound()
            existing.play()
        }
    }

    // Pauses when actually playing; in every other case, including no player yet, it goes through
    // startPlayback.
    fun togglePlayback() {
        val p = player
        if (p != null && p.isPlaying) {
            p.pause()
            return
        }
        startPlayback()
    }

    fun openViewer() {
        if (uploading || data.isBlank() || expanded) return
        fromCenter = Offset(bounds[0], bounds[1])
        fromSide = bounds[2]
        closing = false
        expanded = true
        startPlayback()
        scope.launch {
            reveal.snapTo(0f)
            reveal.animateTo(1f, tween(280, easing = FastOutSlowInEasing))
        }
    }

    // The closing flag keeps a second close from starting another animation while the first one
    // runs.
    fun closeViewer() {
        if (!expanded || closing) return
        closing = true
        player?.pause()
        AuraPlaybackGate.release(soundKey)
        scope.launch {
            // expanded is cleared only after the shrink animation, so the dialog stays composed
            // while it animates back to the inline note. firstFrame is reset so the next open
            // keeps the video view hidden until a frame arrives again.
            reveal.animateTo(0f, tween(200, easing = FastOutSlowInEasing))
            firstFrame = false
            expanded = false
            closing = false
        }
    }

    // Gives the listener a holder that always points at the current closeViewer closure.
    val closeLatest: State<() -> Unit> = rememberUpdatedState({ closeViewer() })

    // Keyed on player: with no player there is nothing to attach. When the player changes or the
    // note leaves composition, the result built by PlayerDisposable from the player, listener, key
    // and this effect scope is what runs.
    DisposableEffect(player) {
        val p = player ?: return@DisposableEffect onDispose { }
        val listener = RoundVideoPlayerListener(playingState, firstFrameState, videoAspectState, progress, soundKey, closeLatest)
        p.addListener(listener)
        PlayerDisposable(p, listener, soundKey, this)
    }

    // Progress is driven by the frame clock: the displayed position extrapolates
    // from an anchor and is nudged toward the player's position, snapping on
    // large backward jumps (seeks).
    LaunchedEffect(player, playing) {
        // The effect restarts whenever player or playing changes, and the loop exits as soon as
        // the player stops playing.
        val p = player ?: return@LaunchedEffect
        if (!playing) return@LaunchedEffect
        var anchorPos = p.currentPosition.coerceAtLeast(0L)
        var anchorNanos = 0L
        // The anchor time is taken from the frame clock, so the elapsed time below comes from the
        // same clock as each frame's now.
        withFrameNanos { anchorNanos = it }
        while (isActive && p.isPlaying) {
            withFrameNanos { now ->
                if (p.isPlaying && p.playbackState != Player.STATE_ENDED) {
                    // The player's duration is used when it is known; otherwise the attachment's
                    // duration in seconds is turned into milliseconds (12.5 s becomes 12500).
                    val dur =
                        p.duration.takeIf { it > 0L }
                            ?: (attachment.duration * 1000.0).toLong()
                    // With no usable duration this frame is skipped, which also avoids dividing by
                    // zero.
                    if (dur <= 0L) return@withFrameNanos
                    val actual = p.currentPosition.coerceAtLeast(0L)
                    // Drift is the reported position minus the extrapolated one. If the anchor
                    // predicts 1000 ms and the player reports 1200, drift is 200 and the anchor
                    // moves up by 70 this frame, so it catches up gradually. A drift of -400 (a
                    // seek backward) snaps the anchor to the real position. Drift between -350 and
                    // 80 is left alone.
                    val drift = actual - (anchorPos + (now - anchorNanos) / 1_000_000L)
                    if (drift > 80L) {
                        anchorPos += (drift * 0.35f).toLong().coerceAtLeast(1L)
                    } else if (drift < -350L) {
                        anchorPos = actual
                        anchorNanos = now
                    }
                    // With anchorPos 2000, 500 ms elapsed and dur 10000, progress is 2500 / 10000
                    // = 0.25. Clamping keeps it within 0 to 1.
                    progress.floatValue =
                        (anchorPos + (now - anchorNanos) / 1_000_000L).coerceIn(0L, dur).toFloat() / dur
                }
            }
        }
    }

    // Goes to 1 only when paused and not uploading, and fades and scales the play glyph in both
    // the note and the viewer.
    val playGlyph by animateFloatAsState(
        if (!playing && !uploading) 1f else 0f,
        tween(180),
        label = "roundNotePlayGlyph",
    )

    Box(
        modifier =
            modifier
                .size(size)
                .onGloballyPositioned { coords ->
                    val pos = coords.positionOnScreen()
                    // Stored in screen pixels: center x, center y and width. openViewer and the
                    // tap handler take their starting geometry from these values.
                    val w = coords.size.width.toFloat()
                    bounds[0] = pos.x + w / 2f
                    bounds[1] = pos.y + coords.size.height / 2f
                    bounds[2] = w
                }
                .pointerInput(
                    data,
                    uploading,
                    RoundVideoTapHandler(
                        longPressState, uploading, data, bounds, scope, expandedState, fromCenterState, fromSideState,
                        closingState, progress, playerState, context, soundKey, playedState, reveal,
                    ),
                ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(Color(0xFF101418)),
            contentAlignment = Alignment.Center,
        ) {
            // asImage is true only when a thumbnail exists; otherwise the video source itself is
            // passed to VideoPoster.
            if (!thumb.isNullOrBlank() || data.isNotBlank()) {
                VideoPoster(
                    thumb ?: data,
                    Modifier.fillMaxSize(),
                    ContentScale.Crop,
                    asImage = thumb != null,
                )
            }
        }
        if (playGlyph > 0.01f) {
            Box(
                Modifier
                    .size(46.dp)
                    .graphicsLayer {
                        alpha = playGlyph
                        // The scale runs from 0.8 when hidden to 1 when fully shown, alongside the
                        // alpha.
                        scaleX = playGlyph * 0.2f + 0.8f
                        scaleY = playGlyph * 0.2f + 0.8f
                    }
                    .background(Color.Black.copy(alpha = 0.42f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(18.dp)) {
                    val w = this.size.width
                    val h = this.size.height
                    val path = Path()
                    // A right-pointing triangle in fractions of the canvas: left edge at 28%
                    // width, from 14% to 86% height, tip at 88% width on the vertical middle.
                    path.moveTo(w * 0.28f, h * 0.14f)
                    path.lineTo(w * 0.88f, h * 0.5f)
                    path.lineTo(w * 0.28f, h * 0.86f)
                    path.close()
                    drawPath(path, Color.White)
                }
            }
        }
        if (uploading) {
            // The fraction is clamped to 0..1 before the arc uses it.
            val upload = uploadProgress?.coerceIn(0f, 1f) ?: 0f
            Box(
                Modifier
                    .size(52.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onCancelUpload?.invoke() },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(42.dp)) {
                    // The arc starts at the top (-90 degrees) and sweeps clockwise. A minimum of
                    // 0.04 keeps a visible 14.4-degree stub at zero progress.
                    drawArc(
                        Color.White,
                        -90f,
                        360f * upload.coerceAtLeast(0.04f),
                        false,
                        style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
                Text(
                    "\u00d7",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Shown only while idle. The seconds are truncated with a minimum of 1, so 75.4 s reads
        // 1:15 and 0.3 s reads 0:01.
        if (!uploading && !playing && attachment.duration > 0.05) {
            val secs = attachment.duration.toInt().coerceAtLeast(1)
            Text(
                String.format("%d:%02d", secs / 60, secs % 60),
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 10.dp)
                        .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(10.dp))
                        .border(0.5.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // Composed from the first expand until closeViewer's animation ends, so the dialog shows
    // during both growth and shrink.
    if (expanded) {
        RoundNoteViewer(
            reveal = reveal.value,
            fromCenter = fromCenter,
            fromSide = fromSide,
            fallbackSide = size,
            poster = thumb,
            data = data,
            player = player,
            firstFrame = firstFrame,
            videoAspect = videoAspect,
            progress = progress,
            playGlyph = playGlyph,
            durationSec = attachment.duration,
            playing = playing,
            onToggle = ::togglePlayback,
            onClose = ::closeViewer,
        )
    }
}

/**
 * Holds no state of its own: everything comes in as values and callbacks, and progress is read
 * inside the ring's draw.
 */
@Composable
private fun RoundNoteViewer(
    reveal: Float,
    fromCenter: Offset,
    fromSide: Float,
    fallbackSide: Dp,
    poster: String?,
    data: String,
    player: ExoPlayer?,
    firstFrame: Boolean,
    videoAspect: Float,
    progress: MutableFloatState,
    playGlyph: Float,
    durationSec: Double,
    playing: Boolean,
    onToggle: () -> Unit,
    onClose: () -> Unit,
) {
    val density = LocalDensity.current
    val view = LocalView.current
    // Back press closes through onClose. Outside clicks are turned off because the full-size scrim
    // below handles taps and calls onClose itself.
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val location = remember { IntArray(2) }
            // fromCenter is in screen coordinates; subtracting the host view's screen origin turns
            // it into the coordinates used by the offset below.
            view.getLocationOnScreen(location)
            val maxW = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val maxH = constraints.maxHeight.toFloat().coerceAtLeast(1f)
            // If the note's width was never measured (1 px or less), the inline size converted to
            // pixels is used.
            val startSide = fromSide.takeIf { it > 1f } ?: with(density) { fallbackSide.toPx() }
            // Interpolate from the inline note's bounds to a full-width disc centered on screen.
            val side = startSide + (maxW - startSide) * reveal
            val startX = fromCenter.x - location[0]
            val startY = fromCenter.y - location[1]
            val centerX = startX + (maxW / 2f - startX) * reveal
            val centerY = startY + (maxH / 2f - startY) * reveal
            val sideDp = with(density) { side.toDp() }
            // The scrim darkens up to 0.82 alpha as reveal reaches 1, and any tap on it closes the
            // viewer.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = reveal * 0.82f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClose,
                    )
            )
            Box(
                modifier =
                    Modifier
                        .offset {
                            // Converts the interpolated center into the top-left corner of the
                            // disc.
                            val half = side / 2f
                            IntOffset((centerX - half).roundToInt(), (centerY - half).roundToInt())
                        }
                        .size(sideDp)
                        .pointerInput(onToggle, RoundNoteTapHandler(onToggle)),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(Color(0xFF101418)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (!poster.isNullOrBlank() || data.isNotBlank()) {
                        VideoPoster(
                            poster ?: data,
                            Modifier.fillMaxSize(),
                            ContentScale.Crop,
                            asImage = poster != null,
                        )
                    }
                    if (player != null) {
                        // key(player) makes a new player instance get a new AndroidView and
                        // TextureView, instead of keeping the one bound to the old player.
                        key(player) {
                            // Cover the circle with the video, keeping its aspect ratio.
                            val videoW = if (videoAspect >= 1f) sideDp * videoAspect else sideDp
                            // For a portrait aspect of 0.5 the height is side / 0.5 = twice the
                            // side. The floor of 0.2 limits it to five times the side.
                            // requiredSize lets the view overflow the circle, and the CircleShape
                            // clip trims it.
                            val videoH =
                                if (videoAspect >= 1f) sideDp else sideDp / videoAspect.coerceAtLeast(0.2f)
                            // The texture stays transparent until firstFrame is true, so the
                            // poster underneath shows until then.
                            AndroidView(
                                factory = { ctx ->
                                    val textureView = TextureView(ctx)
                                    player.setVideoTextureView(textureView)
                                    textureView
                                },
                                modifier =
                                    Modifier
                                        .requiredSize(videoW, videoH)
                                        .graphicsLayer { alpha = if (firstFrame) 1f else 0f },
                            )
                        }
                    }
                }
                // The 4 dp inset keeps the 3.5 dp stroke inside the clipped disc.
                RoundNoteRing(progress, Modifier.fillMaxSize().padding(4.dp))
                if (playGlyph > 0.01f) {
                    Box(
                        Modifier
                            .size(72.dp)
                            .graphicsLayer {
                                alpha = playGlyph
                                // The scale runs from 0.86 to 1, a smaller range than the inline
                                // glyph's.
                                val scale = playGlyph * 0.14f + 0.86f
                                scaleX = scale
                                scaleY = scale
                            }
                            .background(Color.Black.copy(alpha = 0.42f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Canvas(Modifier.size(26.dp)) {
                            val w = size.width
                            val h = size.height
                            val path = Path()
                            path.moveTo(w * 0.28f, h * 0.14f)
                            path.lineTo(w * 0.88f, h * 0.5f)
                            path.lineTo(w * 0.28f, h * 0.86f)
                            path.close()
                            drawPath(path, Color.White)
                        }
                    }
                }
                // Shown only while paused, using the same truncation as the inline pill.
                if (!playing && durationSec > 0.05) {
                    val secs = durationSec.toInt().coerceAtLeast(1)
                    Text(
                        String.format("%d:%02d", secs / 60, secs % 60),
                        modifier =
                            Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 22.dp)
                                .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(10.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
private fun RoundNoteRing(progress: MutableFloatState, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The value is read inside the draw lambda, so progress changes only redraw the canvas.
        // Values of 0.001 or less draw nothing instead of a dot.
        val value = progress.floatValue
        if (value > 0.001f) {
            drawArc(
                Color.White,
                -90f,
                360f * value,
                false,
                style = Stroke(3.5.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}
