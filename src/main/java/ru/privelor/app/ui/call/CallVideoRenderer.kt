/*
 * Shows a WebRTC VideoTrack in Compose by hosting a CallTextureViewRenderer inside AndroidView.
 * The factory initialises the view with the shared EGL context, applies mirroring, corner radius
 * and a first-frame callback, and then adds the view as a sink of the track. On recomposition,
 * update applies these values again, and onRelease removes the sink and releases the view. A
 * per-track flag keeps the view invisible until its first frame arrives. The track's identity key
 * forces a fresh view and a fresh flag whenever a different track object is passed in.
 */
package ru.privelor.app.ui.call

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Рендер `VideoTrack` в Compose.
 *
 * Под `AndroidView` лежит кастомный `TextureView` ([CallTextureViewRenderer]),
 * который управляет своей связью с `EglRenderer`.
 *
 * Параметры:
 *  - [eglContext] — общий EGL-контекст.
 *  - [mirror] — зеркалить картинку.
 *  - [modifier] — Compose-модификатор контейнера.
 *  - [cornerRadius] — радиус скругления самого View.
 *  - [onFirstFrame] — callback первого кадра.
 *  - [mediaOverlay] — пока не используется.
 */
@Composable
fun CallVideoView(
    track: VideoTrack,
    eglContext: EglBase.Context,
    mirror: Boolean,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
    onFirstFrame: (() -> Unit)? = null,
    mediaOverlay: Boolean = false,
) {
    val density = LocalDensity.current
    // This is converted on every composition, so density or radius changes reach the view through
    // update.
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }

    // The holders stay stable while their values follow the latest arguments, so remembered
    // lambdas always read the current mirror flag and callback.
    val mirrorState = rememberUpdatedState(mirror)
    val onFirstFrameState = rememberUpdatedState(onFirstFrame)

    // До первого кадра рендер невидимый (`alpha=0`). Состояние сбрасывается по
    // identityHashCode(track) — каждый новый трек получает свежий `false`.
    val trackKey = System.identityHashCode(track)
    // Keyed on identity rather than equality, so passing a different track object resets the flag
    // to false and the new video stays hidden until it draws.
    val firstFrameRendered = remember(trackKey) { mutableStateOf(false) }

    Box(modifier = modifier) {
        // Новый трек пересоздаёт AndroidView.
        key(trackKey) {
            // This runs only when AndroidView creates a view, once per key(trackKey) scope.
            val factory = remember(
                eglContext,
                mirrorState,
                cornerRadiusPx,
                firstFrameRendered,
                onFirstFrameState,
                track,
            ) {
                { ctx: Context ->
                    CallTextureViewRenderer(ctx).also { renderer ->
                        renderer.init(eglContext)
                        renderer.setMirror(mirrorState.value)
                        renderer.setCornerRadiusPx(cornerRadiusPx)
                        renderer.onFirstFrame = {
                            firstFrameRendered.value = true
                            onFirstFrameState.value?.invoke()
                        }
                        // The sink is added last, after init and setup, so the renderer is
                        // configured before the track starts delivering frames to it.
                        track.addSink(renderer)
                    }
                }
            }
            val update: (CallTextureViewRenderer) -> Unit = remember(
                mirrorState,
                cornerRadiusPx,
                firstFrameRendered,
                onFirstFrameState,
            ) {
                { renderer ->
                    renderer.setMirror(mirrorState.value)
                    renderer.setCornerRadiusPx(cornerRadiusPx)
                    // The callback is reassigned on every update; it runs via post on the main
                    // thread, so it can safely write Compose state.
                    renderer.onFirstFrame = {
                        firstFrameRendered.value = true
                        onFirstFrameState.value?.invoke()
                    }
                }
            }
            // Keyed on track, so the sink removed here is the same one that factory added.
            val reset: (CallTextureViewRenderer) -> Unit = remember(track) {
                { renderer ->
                    runCatching { track.removeSink(renderer) }
                    // The sink is detached first, and only then are the renderer and its callback
                    // released.
                    renderer.release()
                }
            }
            // Alpha 0 hides the view but keeps it laid out with a live surface, so the first frame
            // can still arrive and set the flag.
            AndroidView(
                modifier = Modifier
                    .matchParentSize()
                    .alpha(if (firstFrameRendered.value) 1f else 0f),
                factory = factory,
                update = update,
                onRelease = reset,
            )
        }
    }
}
