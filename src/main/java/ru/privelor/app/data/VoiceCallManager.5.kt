package ru.privelor.app.data

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.EglBase
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC calls signaled over [AuraSocket].
 */
class VoiceCallManager(
    private val appContext: Context,
    private val socket: AuraSocket
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    private val sessions = ConcurrentHashMap<String, PeerSession>()

    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoCaptureStarted = false
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var placeholderVideoSource: VideoSource? = null
    private var placeholderVideoTrack: VideoTrack? = null

    private fun enableCamera() {
        // Busy flags stop a second toggle while one is in progress. Camera and screen share are
        // never on together, so screen share is stopped first.
        if (_state.value.cameraOn || _state.value.cameraBusy || _state.value.screenBusy) return
        if (_state.value.screenOn) stopScreenShare(notify = false)
        _state.update { it.copy(screenOn = false, cameraBusy = true) }
        val ok = runCatching {
            val pcf = ensureFactory() ?: error("factory")
            val egl = eglBase?.eglBaseContext ?: error("egl")
            // The capturer, helper, source and track are built once and reused. disableCamera only
            // stops capture, so turning the camera back on skips this block.
            if (localVideoTrack == null) {
                val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(appContext)) {
                    Camera2Enumerator(appContext)
                } else {
                    Camera1Enumerator(false)
                }
                val deviceNames = enumerator.deviceNames.toList()
                // Prefers a front camera, then a back one. If neither exists, error() sends the
                // whole attempt to the failure branch.
                val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                    ?: deviceNames.firstOrNull { enumerator.isBackFacing(it) }
                    ?: error("camera")
                val capturer = enumerator.createCapturer(deviceName, null) ?: error("capturer")
                val helper = SurfaceTextureHelper.create("AuraCameraCapture", egl)
                val source = pcf.createVideoSource(false)
                capturer.initialize(helper, appContext, source.capturerObserver)
                val track = pcf.createVideoTrack("aura-video-${System.nanoTime()}", source)
                videoCapturer = capturer
                surfaceTextureHelper = helper
                videoSource = source
                localVideoTrack = track
                _state.update { it.copy(frontCamera = enumerator.isFrontFacing(deviceName)) }
            }
            localVideoTrack?.setEnabled(true)
            // Guards against calling startCapture twice on the same capturer.
            if (!videoCaptureStarted) {
                val profile = currentVideoSendProfile()
                videoCapturer?.startCapture(profile.captureW, profile.captureH, profile.fps)
                // A failed adaptOutputFormat is ignored so capture still counts as started.
                runCatching {
                    videoSource?.adaptOutputFormat(profile.captureW, profile.captureH, profile.fps)
                }
                videoCaptureStarted = true
            }
            ensureNetworkWatch()
            sessions.values.forEach { attachLocalVideo(it) }
            true
        }.getOrDefault(false)
        if (ok) {
            _state.update {
                it.copy(
                    cameraOn = true,
                    cameraBusy = false,
                    participants = it.participants.map { p ->
                        if (p.self) p.copy(cameraOn = true) else p
                    }
                )
            }
            // Bitrate is applied twice, about 400 ms and 1600 ms after enabling, because senders
            // are assigned later in getStats callbacks on the signaling thread.
            scope.launch {
                delay(400)
                sessions.values.forEach { applyVoiceSenderBitrate(it) }
                delay(1200)
                sessions.values.forEach { applyVoiceSenderBitrate(it) }
            }
        } else {
            // Any failure tears down the partly built pipeline, so the next attempt starts with
            // localVideoTrack null.
            releaseVideoPipeline()
            _state.update { it.copy(cameraOn = false, cameraBusy = false) }
            reportCallError("Не удалось включить камеру")
        }
    }

    private fun disableCamera() {
        if (!_state.value.cameraOn || _state.value.cameraBusy) return
        _state.update { it.copy(cameraBusy = true) }
        localVideoTrack?.setEnabled(false)
        if (videoCaptureStarted) {
            runCatching { videoCapturer?.stopCapture() }
            videoCaptureStarted = false
        }
        _state.update {
            it.copy(
                cameraOn = false,
                cameraBusy = false,
                participants = it.participants.map { p -> if (p.self) p.copy(cameraOn = false) else p }
            )
        }
        sendMediaState()
    }

    private fun attachLocalVideo(session: PeerSession): Boolean {
        val track = localVideoTrack ?: return false
        // If the track already has a sender, that sender is recorded first. Promotion still runs
        // in both cases.
        if (session.pc.senders.any { it.track() == track }) {
            val sender = session.pc.senders.first { it.track() == track }
            session.localVideoSender = sender
            promoteVideoSendOnSignalingThread(session)
            return true
        }
        promoteVideoSendOnSignalingThread(session)
        return true
    }

    /** Кладёт локальную видеодорожку в video-трансивер; getStats нужен, чтобы сделать это на signaling-потоке. */
    private fun promoteVideoSendOnSignalingThread(session: PeerSession) {
        session.pc.getStats { _ ->
            if (_state.value.phase == VoiceCallPhase.Idle || !sessions.containsKey(session.peerId)) return@getStats
            // The callback runs later. By then the call may have ended, the peer may have gone, or
            // the track may have been released.
            val track = localVideoTrack ?: return@getStats
            // The first live video transceiver, such as the placeholder m-line, has its track
            // swapped instead of getting a new one. takeOwnership=false leaves disposal of the
            // track to this class.
            val transceiver = session.pc.transceivers.firstOrNull {
                !it.isStopped && it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            }
            if (transceiver != null) {
                runCatching { transceiver.sender.setTrack(track, false) }
                session.localVideoSender = transceiver.sender
                Log.i(
                    TAG,
                    "camera replaceTrack peer=${session.nick} dir=${transceiver.direction} current=${transceiver.currentDirection}"
                )
            } else {
                // If addTrack fails, localVideoSender stays null.
                val added = runCatching {
                    session.pc.addTrack(track, listOf("aura-call"))
                }.getOrNull()
                session.localVideoSender = added
                Log.i(TAG, "addTrack local video peer=${session.nick}")
            }
            sendMediaState()
        }
    }

    /** Выключенная видеодорожка-заглушка для video m-line. */
    private fun ensurePlaceholderVideoTrack(): VideoTrack? {
        // Only one placeholder exists per manager.
        placeholderVideoTrack?.let { return it }
        val pcf = factory ?: ensureFactory() ?: return null
        val source = pcf.createVideoSource(false)
        val track = pcf.createVideoTrack("aura-video-slot", source)
        // Disabled, so it carries no frames but keeps a video m-line in the session.
        track.setEnabled(false)
        placeholderVideoSource = source
        placeholderVideoTrack = track
        return track
    }

    private fun releasePlaceholderVideo() {
        runCatching { placeholderVideoTrack?.setEnabled(false) }
        // The track is disposed before its source.
        runCatching { placeholderVideoTrack?.dispose() }
        placeholderVideoTrack = null
        runCatching { placeholderVideoSource?.dispose() }
        placeholderVideoSource = null
    }

    private fun sendMediaState() {
        // Without a callId nothing is sent.
        val callId = _state.value.callId ?: return
        socket.send("call_media_state") {
            put("callId", callId)
            // "cameraOn" is true whenever any video goes out, screen share included.
            put("cameraOn", isSendingVideo())
            put("screenOn", _state.value.screenOn)
        }
    }

    private fun isSendingVideo(): Boolean = _state.value.cameraOn || _state.value.screenOn

    companion object {
        private const val TAG = "AuraCallVideo"
    }
}
