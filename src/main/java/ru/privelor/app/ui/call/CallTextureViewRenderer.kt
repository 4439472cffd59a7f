/*
 * Shows WebRTC video frames on a transparent TextureView by handing each frame and each
 * SurfaceTexture to an EglRenderer. init must be called once with a shared EGL context before
 * drawing can start. The surface listener then attaches an EGL surface when a texture appears and
 * detaches it, waiting briefly, when the texture is destroyed. Size changes feed both the layout
 * aspect ratio and the rounded-corner outline. The first frame fires a one-shot callback on the
 * main thread, and release clears the callback and tears down the renderer.
 */
package ru.privelor.app.ui.call

import android.content.Context
import android.graphics.Outline
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class CallTextureViewRenderer(context: Context) :
    TextureView(context),
    VideoSink,
    TextureView.SurfaceTextureListener {

    /**
     * Does all the GL work on its own thread; every frame and surface call in this class is
     * forwarded to it.
     */
    private val eglRenderer = EglRenderer("AuraCallTexture")
    /**
     * Set once on the render thread, so the first-frame log and callback run once per instance;
     * release does not reset it.
     */
    private val firstFrameOnce = AtomicBoolean(false)
    private var isInit = false

    /**
     * Starts at 0, so the first real size always reaches the renderer.
     */
    private var lastAspect = 0f
    private var cornerRadiusPx = 0f

    @Volatile
    var onFirstFrame: (() -> Unit)? = null

    init {
        surfaceTextureListener = this
        // Делаем TextureView прозрачной.
        isOpaque = false
    }

    /**
     * Вызывается единожды; передаём общий EGL-контекст.
     */
    fun init(sharedContext: EglBase.Context) {
        // Calling init again is allowed only after release has cleared the flag.
        check(!isInit) { "Already initialized" }
        eglRenderer.init(
            sharedContext,
            EglBase.CONFIG_PLAIN,
            GlRectDrawer(),
        )
        isInit = true
    }

    fun setMirror(mirror: Boolean) {
        eglRenderer.setMirror(mirror)
    }

    fun setCornerRadiusPx(radius: Float) {
        if (cornerRadiusPx == radius) return
        cornerRadiusPx = radius
        clipToOutline = radius > 0f
        outlineProvider = if (radius > 0f) {
            object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // Reads the field when the outline is computed and uses the current width and
                    // height, so invalidateOutline after a resize yields the right shape.
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                }
            }
        } else {
            // A zero or negative radius turns clipping off and falls back to the background
            // outline.
            ViewOutlineProvider.BACKGROUND
        }
        invalidateOutline()
    }

    fun release() {
        onFirstFrame = null
        runCatching { eglRenderer.release() }
        isInit = false
    }

    private fun applyViewAspect(width: Int, height: Int) {
        // A zero height would divide by zero, so such sizes are skipped.
        if (height <= 0) return
        val aspect = width.toFloat() / height.toFloat()
        // Tiny changes are dropped: going from 1080x1920 (0.5625) to 1081x1920 (about 0.56302)
        // changes the aspect by about 0.0005, so nothing is sent.
        if (abs(aspect - lastAspect) < 0.001f) return
        lastAspect = aspect
        eglRenderer.setLayoutAspectRatio(aspect)
    }

    // VideoSink

    override fun onFrame(frame: VideoFrame) {
        eglRenderer.onFrame(frame)
        // The frame is queued for drawing before this check, so the callback is scheduled only
        // after the first frame has been handed on.
        if (firstFrameOnce.compareAndSet(false, true)) {
            Log.i(
                "AuraCallVideo",
                "first frame rendered ${frame.buffer.width}x${frame.buffer.height}",
            )
            // onFrame вызывается из WebRTC render-thread; коллбэк — на main.
            val callback = onFirstFrame
            post { callback?.invoke() }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyViewAspect(w, h)
        // The outline depends on the view size, so it must be recomputed on every resize.
        if (cornerRadiusPx > 0f) invalidateOutline()
    }

    // SurfaceTextureListener

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Свежий EglSurface для каждого SurfaceTexture instance.
        eglRenderer.createEglSurface(surface)
        applyViewAspect(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        applyViewAspect(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val released = CountDownLatch(1)
        // The surface is released on the renderer thread; waiting up to 300 ms lets that finish
        // before the texture is released, and on timeout or interrupt the method returns anyway.
        eglRenderer.releaseEglSurface { released.countDown() }
        runCatching { released.await(300, TimeUnit.MILLISECONDS) }
        // return=true → системный TextureView делает
        // SurfaceTexture.release() сам после нашего cleanup.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Конкретные кадры уже пушит в нас WebRTC через onFrame.
    }
}
