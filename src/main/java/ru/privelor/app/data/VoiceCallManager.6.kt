package ru.privelor.app.data

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class VoiceCallManager private constructor(context: Context) {
    companion object

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    internal val sessions = ConcurrentHashMap<String, PeerSession>()

    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null

    // Один локальный видео-пайплайн: захватчик, источник и трек.
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoCaptureStarted = false

    private val stoppingScreen = AtomicBoolean(false)
    private val screenShareGeneration = AtomicInteger(0)

    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    private var audioRouteActive = false

    // При подключении или отключении гарнитуры заново применяем маршрут.
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            // Any headset that is added or removed reapplies the route with the speaker off.
            if (addedDevices.orEmpty().any { it.isHeadset() }) applySpeakerRoute(false)
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            if (removedDevices.orEmpty().any { it.isHeadset() }) applySpeakerRoute(false)
        }
    }

    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

    private fun startScreenShare(permissionData: Intent) {
        val current = _state.value
        if (current.screenOn || current.screenBusy) return
        if (current.phase !in setOf(
                VoiceCallPhase.Outgoing,
                VoiceCallPhase.Connecting,
                VoiceCallPhase.Active,
            )
        ) return

        // Marks the screen as on and busy before any work, so a repeated call returns at the check
        // above.
        _state.update { it.copy(screenOn = true, screenBusy = true) }
        startCallForegroundService()
        // The camera shares the single pipeline, so a capturer or track left over without cameraOn
        // is released too.
        if (_state.value.cameraOn || videoCapturer != null || localVideoTrack != null) {
            // Камера и экран делят один пайплайн: перед захватом экрана освобождаем камеру.
            runCatching { localVideoTrack?.setEnabled(false) }
            releaseVideoPipeline()
            _state.update { it.copy(cameraOn = false) }
        }

        val generation = screenShareGeneration.incrementAndGet()
        // Any exception while building the pipeline makes started false and leads to a full
        // rollback.
        val started = runCatching {
            val usedFactory = ensureFactory() ?: error("factory")
            val base = eglBase?.eglBaseContext ?: error("egl")
            val projectionCallback = object : MediaProjection.Callback() {
                override fun onStop() {
                    // Ignores onStop from a capture that is no longer current: the generation
                    // changes on every start, failed start and stop. It also ignores onStop while
                    // stopScreenShare is releasing the pipeline, so a stop never schedules another
                    // stop.
                    if (screenShareGeneration.get() != generation || stoppingScreen.get()) return
                    scope.launch { stopScreenShare() }
                }
            }
            val nextCapturer = ScreenCapturerAndroid(permissionData, projectionCallback)
            val nextHelper = SurfaceTextureHelper.create("AuraScreenCapture", base)
            val nextSource = usedFactory.createVideoSource(true)
            nextCapturer.initialize(nextHelper, appContext, nextSource.capturerObserver)
            val profile = currentScreenSendProfile()
            nextCapturer.startCapture(profile.captureW, profile.captureH, profile.fps)
            // A failure to adapt the output format does not fail the start; capture keeps its
            // original format.
            runCatching {
                nextSource.adaptOutputFormat(profile.captureW, profile.captureH, profile.fps)
            }
            // The nanoTime suffix gives each start a distinct track id.
            val nextTrack = usedFactory.createVideoTrack("aura-screen-${System.nanoTime()}", nextSource)
            nextTrack.setEnabled(true)
            // Fields are assigned only after every step succeeded. If an earlier step throws, the
            // partly built objects are never stored here.
            videoCapturer = nextCapturer
            surfaceTextureHelper = nextHelper
            videoSource = nextSource
            localVideoTrack = nextTrack
            videoCaptureStarted = true
            ensureNetworkWatch()
            sessions.values.forEach(::attachLocalVideo)
            true
        }.getOrDefault(false)

        if (!started) {
            // Invalidates this attempt's projection callback, so a failed start cannot later
            // trigger stopScreenShare.
            screenShareGeneration.incrementAndGet()
            releaseVideoPipeline()
            _state.update { state ->
                state.copy(
                    screenBusy = false,
                    screenOn = false,
                    participants = state.participants.map { participant ->
                        if (participant.self) {
                            participant.copy(
                                screenEnabled = false,
                                videoReady = false,
                            )
                        } else participant
                    },
                )
            }
            startCallForegroundService()
            reportCallError("Не удалось начать демонстрацию экрана")
            return
        }

        _state.update { state ->
            state.copy(
                screenBusy = false,
                screenOn = true,
                cameraOn = false,
                participants = state.participants.map { participant ->
                    if (participant.self) {
                        participant.copy(
                            screenEnabled = true,
                            videoReady = true,
                        )
                    } else participant
                },
            )
        }
        startCallForegroundService()
        sendMediaState()
        scope.launch {
            // Sender bitrate is applied again about 400 ms and about 1600 ms after the start.
            delay(400)
            sessions.values.forEach(::applyVoiceSenderBitrate)
            delay(1_200)
            sessions.values.forEach(::applyVoiceSenderBitrate)
        }
    }

    private fun stopScreenShare(notify: Boolean = true) {
        // Also proceeds when the state says the screen is off but a screen capturer is still held,
        // so that pipeline still gets released.
        if (!_state.value.screenOn && videoCapturer !is ScreenCapturerAndroid) {
            return
        }
        // Only one stop runs at a time; a concurrent caller returns at once. The finally block
        // always clears the flag, even if release or the state update throws.
        if (!stoppingScreen.compareAndSet(false, true)) return
        // Bumped before releasing the pipeline, so the onStop that stopCapture may trigger is
        // treated as stale and does not launch another stop.
        screenShareGeneration.incrementAndGet()
        try {
            _state.update { it.copy(screenBusy = true) }
            releaseVideoPipeline()
            _state.update { state ->
                state.copy(
                    screenOn = false,
                    screenBusy = false,
                    participants = state.participants.map { participant ->
                        if (participant.self) {
                            participant.copy(
                                screenEnabled = false,
                                videoReady = false,
                            )
                        } else participant
                    },
                )
            }
            if (notify) sendMediaState()
            startCallForegroundService()
        } finally {
            stoppingScreen.set(false)
        }
    }

    // --- Единый видео-пайплайн: остановка и освобождение ---

    private fun releaseVideoPipeline() {
        runCatching { localVideoTrack?.setEnabled(false) }
        // stopCapture is only called on a capturer that was started. Every step is wrapped
        // separately, so one failing dispose does not skip the rest.
        if (videoCaptureStarted) {
            runCatching { videoCapturer?.stopCapture() }
        }
        videoCaptureStarted = false
        runCatching { videoCapturer?.dispose() }
        videoCapturer = null
        runCatching { localVideoTrack?.dispose() }
        localVideoTrack = null
        runCatching { videoSource?.dispose() }
        videoSource = null
        runCatching { surfaceTextureHelper?.dispose() }
        surfaceTextureHelper = null
    }

    private fun configureAudioRoute() {
        // The previous mode and speaker state are saved only on the first call. Repeated calls
        // would otherwise overwrite them with in-call values.
        if (!audioRouteActive) {
            previousAudioMode = audioManager.mode
            previousSpeaker = audioManager.isSpeakerphoneOn
            audioRouteActive = true
            runCatching {
                audioManager.registerAudioDeviceCallback(audioDeviceCallback, Handler(Looper.getMainLooper()))
            }
        }
        // The mode is reapplied on every call, even when the route is already active.
        runCatching { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION }
        requestCallAudioFocus()
        applySpeakerRoute(false)
    }

    // --- Аудио-маршрутизация ---

    private fun AudioDeviceInfo.isHeadset(): Boolean =
        (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) ||
        (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) ||
        (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) ||
        (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) ||
        (type == AudioDeviceInfo.TYPE_USB_HEADSET) ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            type == AudioDeviceInfo.TYPE_BLE_HEADSET)

    private fun requestCallAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setOnAudioFocusChangeListener(audioFocusListener)
                .setAcceptsDelayedFocusGain(true)
                .build()
            audioFocusRequest = request
            // The returned result is not checked, so the call proceeds whether focus was granted
            // or delayed.
            runCatching { audioManager.requestAudioFocus(request) }
        } else {
            // This is the pre-O API, keyed by listener and stream instead of a request object.
            @Suppress("DEPRECATION")
            runCatching {
                audioManager.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }
        }
    }

    private fun abandonCallAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The stored request is cleared before abandoning, so the same request is never
            // abandoned twice.
            audioFocusRequest?.let { request ->
                audioFocusRequest = null
                runCatching { audioManager.abandonAudioFocusRequest(request) }
            }
        } else {
            @Suppress("DEPRECATION")
            runCatching { audioManager.abandonAudioFocus(audioFocusListener) }
        }
    }
}
