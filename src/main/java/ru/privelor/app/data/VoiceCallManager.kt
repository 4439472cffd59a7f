/*
 * Runs one WebRTC call at a time, signaled over the socket, and publishes it as a VoiceCallState
 * flow. Socket events reach handleSignal, whose handlers move the phase between Idle, Prompt,
 * Outgoing, Incoming, Connecting and Active and create one PeerSession per remote peer to trade
 * offers, answers and ICE candidates. Every session shares the local microphone track and one
 * video pipeline serving either the camera or a screen share, and outgoing SDP is rewritten for
 * Opus and video bitrates before it is set. resetCall returns to Idle at once but releases media
 * about 450 ms later, and each new call start flushes that pending teardown first.
 */
package ru.privelor.app.data

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.audiofx.NoiseSuppressor
import android.media.projection.MediaProjection
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import ru.privelor.app.ui.chat.AuraPlaybackGate

/** Приводит число или строку к Double, иначе null. */
private fun asDouble(value: Any?): Double? = when (value) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull()
    else -> null
}

/**
 * WebRTC calls signaled over [AuraSocket]. Owns one call at a time and publishes it through state;
 * the init block below keeps it reacting to socket events for the life of its scope.
 */
class VoiceCallManager(context: Context, private val prefs: AuraPrefs, internal val socket: AuraSocket) {

    /**
     * VOICE_OPUS_BITRATE becomes maxaveragebitrate in the Opus fmtp line, AUDIO_MAX_BPS caps every
     * audio sender encoding, and factoryInitialized lives in the companion so
     * PeerConnectionFactory.initialize runs once per process even if several managers are created.
     */
    companion object {
        private const val VOICE_OPUS_BITRATE = 128000
        private val factoryInitialized = AtomicBoolean(false)
        internal const val TAG = "AuraCallVideo"
        private const val AUDIO_MAX_BPS = 128_000
        private const val VIDEO_LOG_TAG = "AuraCallVideo"
        /**
         * Wait in milliseconds after a remote camera-on report, or after a colliding offer is
         * dropped, before remote video tracks are harvested and requested again.
         */
        private const val MEDIA_STATE_SYNC_DELAY_MS = 900L
    }

    /**
     * Identifies which start path to resume once the microphone permission result arrives.
     */
    private enum class PermissionAction {
        StartOutgoing,
        AcceptIncoming,
        JoinExisting,
    }

    private val appContext = context.applicationContext
    /**
     * Main.immediate runs launched work inline when already on the main thread, and SupervisorJob
     * keeps one failing child, such as a recovery loop, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * _state is internal so the SDP observers and the recovery extension can read and update it;
     * outside code sees only the read-only state.
     */
    internal val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    /**
     * Ongoing group calls keyed by room id, filled from server lists and call events and used by
     * joinActiveGroupCall and beginJoinExisting.
     */
    private val _activeGroupVoices = MutableStateFlow<Map<String, ActiveGroupVoice>>(emptyMap())
    val activeGroupVoices: StateFlow<Map<String, ActiveGroupVoice>> = _activeGroupVoices.asStateFlow()

    /**
     * Created lazily by ensureFactory and released only by shutdown; the EGL base is shared by the
     * encoder, the decoder and renderers through sharedEglContext.
     */
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var audioDeviceModule: AudioDeviceModule? = null
    /**
     * Local media shared by every session: one audio track with its source, and a single video
     * pipeline (capturer, texture helper, source, track) that carries either the camera or the
     * screen. teardownMediaPipeline disposes all of it.
     */
    private var localTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    /**
     * The placeholder fills each connection's video sender while no camera or screen runs and is
     * kept until teardown.
     */
    private var placeholderVideoSource: VideoSource? = null
    private var placeholderVideoTrack: VideoTrack? = null
    /**
     * One PeerSession per remote peer id as received from the server; lookups that must tolerate
     * surrounding whitespace go through findSession instead of the raw key.
     */
    internal val sessions = ConcurrentHashMap<String, PeerSession>()
    /**
     * pendingTarget and pendingJoinCallId carry the chosen call across the permission prompt until
     * a begin method consumes them; resetCall and cancelPreparedCall clear both.
     */
    private var pendingTarget: VoiceCallTarget? = null
    private var pendingJoinCallId: String? = null
    /**
     * resetCall cancels and nulls all four: signalingLostJob ends the call if the socket stays
     * closed, connectWatchJob re-asks for a 1:1 offer, mediaTeardownJob releases media after a
     * reset, and speakingJob polls stats.
     */
    private var signalingLostJob: Job? = null
    private var connectWatchJob: Job? = null
    private var mediaTeardownJob: Job? = null
    private var speakingJob: Job? = null
    /**
     * Non-null exactly while the default-network callback is registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * speakingUntil maps a peer id, or selfId, to the time until which it counts as speaking;
     * energyByPeer holds the last cumulative audio-energy sample so a level can be computed from
     * deltas.
     */
    private val speakingUntil = ConcurrentHashMap<String, Long>()
    private val energyByPeer = ConcurrentHashMap<String, EnergySample>()
    /**
     * Bumped whenever a screen capture starts, stops, fails or the call resets, so a
     * MediaProjection stop callback from an older capture is recognised and ignored.
     */
    private val screenShareGeneration = AtomicInteger(0)
    /**
     * True between startCapture and stopCapture on the current capturer, so stopCapture is never
     * called on an idle one and capture is not started twice.
     */
    private var videoCaptureStarted = false
    /**
     * Shared across peers by inspectStats to throttle the resolution log line.
     */
    private var lastVideoLogAt = 0L

    // Per-peer remote camera flags and incoming video tracking.
    private val remoteCameraStates = ConcurrentHashMap<String, Boolean>()
    /**
     * remoteCameraStates and incomingVideoSeen are keyed by canonical id, while speakingUntil and
     * lastVideoStatsLogByPeer use the raw id. incomingVideoSeen turns true once inbound video
     * stats show frames or a width, which stops further remote-video requests.
     */
    private val incomingVideoSeen = ConcurrentHashMap<String, Boolean>()
    /**
     * Per-peer throttle for the inbound video stats log line, at most one every 1.5 s.
     */
    private val lastVideoStatsLogByPeer = ConcurrentHashMap<String, Long>()

    /**
     * Installed as the audio device module's record data callback, so it receives raw microphone
     * buffers.
     */
    private val micGate = AuraMicGate()

    // Audio routing and focus state.
    private var previousSpeaker: Boolean = false
    /**
     * While audioRouteActive is true, previousAudioMode and previousSpeaker hold the values
     * restoreAudioRoute puts back and the device callback is registered. hardwareNoiseSuppressor
     * decides whether software noise suppression is requested.
     */
    private var audioRouteActive: Boolean = false
    private var hardwareNoiseSuppressor: Boolean = false
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Set while stopScreenShare runs and from resetCall until teardown ends, so the projection
     * stop callback does not start a second stop.
     */
    private val stoppingScreen = AtomicBoolean(false)

    /**
     * Empty until updateIdentity receives a non-blank id; participant rows then use the id "self"
     * as a fallback.
     */
    internal var selfId: String = ""
    private var selfNick: String = ""
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Action waiting on the microphone permission result; onMicrophonePermissionResult consumes
     * and clears it.
     */
    private var permissionAction: PermissionAction? = null

    /**
     * Collection starts at construction and lasts until shutdown cancels the scope; each event
     * passes through SignalCollector to handleSignal on the main thread.
     */
    init {
        scope.launch {
            socket.events.collect(SignalCollector(this@VoiceCallManager))
        }
    }

    /**
     * Acts only while a call owns the audio route: a new headset turns the speaker off in state
     * and routes to it, and removing one re-applies the current speaker choice.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            if (!audioRouteActive) return
            if (addedDevices.orEmpty().any { it.isHeadset() }) {
                _state.update { it.copy(speakerOn = false) }
                applySpeakerRoute(false)
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            if (!audioRouteActive) return
            if (removedDevices.orEmpty().any { it.isHeadset() }) {
                applySpeakerRoute(_state.value.speakerOn)
            }
        }
    }

    /**
     * Focus changes are not acted on; the listener only fills the focus request and lets the pre-O
     * path abandon focus with the same object.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { _ -> }

    /**
     * Used by setLocalAndSend to move description work from WebRTC callback threads onto the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Blank arguments keep the previous value, and outside a call the identity is only stored for
     * later rows. During a call the self row is upserted as connected except while Incoming or
     * Prompt; upsertParticipant ORs flags, so a row already connected stays connected.
     */
    fun updateIdentity(id: String?, nick: String?) {
        if (!id.isNullOrBlank()) selfId = id
        if (!nick.isNullOrBlank()) selfNick = nick
        if (selfId.isBlank()) return
        _state.update { cur ->
            if (cur.phase == VoiceCallPhase.Idle) {
                cur
            } else {
                cur.copy(
                    participants = upsertParticipant(
                        cur.participants,
                        VoiceCallParticipant(
                            id = selfId,
                            nick = selfNick.ifBlank { "Вы" },
                            self = true,
                            connected = cur.phase != VoiceCallPhase.Incoming && cur.phase != VoiceCallPhase.Prompt,
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Shows the confirmation prompt and is ignored unless Idle; nothing is sent and no media
     * starts until confirmPreparedCall.
     */
    fun prepareOutgoing(target: VoiceCallTarget) {
        if (_state.value.phase != VoiceCallPhase.Idle) return
        pendingTarget = target
        _state.value = outgoingState(target, VoiceCallPhase.Prompt)
    }

    /**
     * Allowed from Idle or from the Prompt that prepareOutgoing shows. Other playback is stopped
     * before the call takes the audio route.
     */
    fun startOutgoing(target: VoiceCallTarget) {
        if (_state.value.phase != VoiceCallPhase.Idle && _state.value.phase != VoiceCallPhase.Prompt) return
        pendingTarget = target
        AuraPlaybackGate.stopAll()
        requestPermissionOrRun(PermissionAction.StartOutgoing)
    }

    /**
     * Does nothing when no call was prepared.
     */
    fun confirmPreparedCall() {
        val target = pendingTarget ?: return
        startOutgoing(target)
    }

    /**
     * Only leaves Prompt; state goes back to a default one with no socket message, since nothing
     * has been sent at this point.
     */
    fun cancelPreparedCall() {
        if (_state.value.phase != VoiceCallPhase.Prompt) return
        pendingTarget = null
        pendingJoinCallId = null
        permissionAction = null
        _state.value = VoiceCallState()
    }

    /**
     * A blank or null room id gives null without a lookup.
     */
    fun activeGroupVoice(roomId: String?): ActiveGroupVoice? {
        if (roomId.isNullOrBlank()) return null
        return _activeGroupVoices.value[roomId]
    }

    /**
     * Replaces the whole map from a server list: entries parseActiveGroupVoice rejects are
     * dropped, a later entry for the same room wins, and a null array clears everything.
     */
    fun ingestActiveVoiceCalls(array: JSONArray?) {
        val next = mutableMapOf<String, ActiveGroupVoice>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                parseActiveGroupVoice(obj)?.let { next[it.roomId] = it }
            }
        }
        _activeGroupVoices.value = next
    }

    /**
     * Builds a group target from the remembered call so the join shows the group name and known
     * members; nothing happens unless the room is known and the phase is Idle or Prompt.
     */
    fun joinActiveGroupCall(roomId: String) {
        val active = _activeGroupVoices.value[roomId] ?: return
        val cur = _state.value
        if (cur.phase != VoiceCallPhase.Idle && cur.phase != VoiceCallPhase.Prompt) return
        pendingJoinCallId = active.callId
        pendingTarget = VoiceCallTarget(
            active.roomId,
            null,
            "",
            true,
            active.groupName,
            active.participants.map { AuraUser(it.id, it.nick) },
        )
        AuraPlaybackGate.stopAll()
        requestPermissionOrRun(PermissionAction.JoinExisting)
    }

    /**
     * Only valid while Incoming; beginAccept takes the call id from the incoming state.
     */
    fun acceptIncoming() {
        if (_state.value.phase != VoiceCallPhase.Incoming) return
        AuraPlaybackGate.stopAll()
        requestPermissionOrRun(PermissionAction.AcceptIncoming)
    }

    /**
     * Without a call id nothing is sent and the state stays Incoming; otherwise the reject goes
     * out and resetCall returns to Idle.
     */
    fun rejectIncoming() {
        val s = _state.value
        if (s.phase != VoiceCallPhase.Incoming || s.callId.isNullOrBlank()) return
        socket.send("call_reject") { put("callId", s.callId) }
        resetCall()
    }

    /**
     * The pending action is cleared before it runs, so a repeated result does nothing. A denial
     * ends the call with an error whichever action was pending.
     */
    fun onMicrophonePermissionResult(granted: Boolean) {
        val action = permissionAction
        permissionAction = null
        // needsMicrophonePermission is cleared on every outcome, granted or not.
        _state.update { it.copy(needsMicrophonePermission = false) }
        if (!granted) {
            resetCall("Для звонка нужен доступ к микрофону")
            return
        }
        when (action) {
            PermissionAction.StartOutgoing -> beginOutgoing()
            PermissionAction.AcceptIncoming -> beginAccept()
            PermissionAction.JoinExisting -> beginJoinExisting()
            null -> Unit
        }
    }

    /**
     * Clears the busy flag that toggleCamera raised while waiting for the permission; a denial
     * leaves the call running with only an error message.
     */
    fun onCameraPermissionResult(granted: Boolean) {
        _state.update { it.copy(cameraBusy = false, needsCameraPermission = false) }
        if (!granted) {
            reportCallError("Для видео нужен доступ к камере")
            return
        }
        // Permission granted; start capture now.
        enableCamera()
    }

    /**
     * Allowed only in live phases and when no camera or screen operation is pending. Screen
     * sharing is stopped without a media-state message first, and _state.value is read again
     * because that stop changes it.
     */
    fun toggleCamera() {
        val s = _state.value
        if (s.phase !in setOf(VoiceCallPhase.Outgoing, VoiceCallPhase.Connecting, VoiceCallPhase.Active)) return
        if (s.cameraBusy || s.screenBusy) return
        if (s.screenOn) stopScreenShare(notify = false)
        if (_state.value.cameraOn) {
            disableCamera()
            return
        }
        // Without the permission, cameraBusy stays raised and needsCameraPermission asks the UI
        // for it; onCameraPermissionResult clears both flags.
        val granted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            _state.update { it.copy(cameraBusy = true, needsCameraPermission = true) }
            return
        }
        enableCamera()
    }

    /**
     * Not available before media exists (Idle, Prompt, Incoming). The new value is written to
     * state before routing, so the headset callbacks read the same choice.
     */
    fun toggleSpeaker() {
        val phase = _state.value.phase
        if (phase == VoiceCallPhase.Idle || phase == VoiceCallPhase.Prompt || phase == VoiceCallPhase.Incoming) return
        val next = !_state.value.speakerOn
        _state.update { it.copy(speakerOn = next) }
        applySpeakerRoute(next)
    }

    // ─── Команды UI ────────────────────────────────────────────────────────────

    fun switchCamera() {
        val s = _state.value
        if (!s.cameraOn || s.cameraBusy || s.screenOn) return
        // The cast fails for a screen capturer, so switching does nothing while a share owns the
        // pipeline.
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
        // cameraBusy blocks toggleCamera, toggleScreenShare and another switch until one of the
        // handlers below clears it.
        _state.update { it.copy(cameraBusy = true) }
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                _state.update { it.copy(cameraBusy = false, frontCamera = isFrontCamera) }
            }
            override fun onCameraSwitchError(errorDescription: String?) {
                _state.update { it.copy(cameraBusy = false) }
                reportCallError("Не удалось переключить камеру")
            }
        })
    }

    /**
     * Clears the request flag raised by toggleScreenShare.
     */
    fun consumeScreenCaptureRequest() {
        _state.update { it.copy(needsScreenCapturePermission = false) }
    }

    /**
     * Only raises needsScreenCapturePermission; capture begins in onScreenCapturePermissionResult
     * once the UI returns the projection intent.
     */
    fun toggleScreenShare() {
        val s = _state.value
        if (s.phase !in setOf(VoiceCallPhase.Outgoing, VoiceCallPhase.Connecting, VoiceCallPhase.Active)) return
        if (s.screenBusy || s.cameraBusy) return
        if (s.screenOn) {
            stopScreenShare()
            return
        }
        _state.update { it.copy(needsScreenCapturePermission = true) }
    }

    /**
     * A denied or empty result only clears the request flag; no error is reported.
     */
    fun onScreenCapturePermissionResult(granted: Boolean, data: Intent?) {
        _state.update { it.copy(needsScreenCapturePermission = false) }
        if (granted && data != null) {
            startScreenShare(data)
        }
    }

    /**
     * These accessors hide media while Idle, since the pipeline can still exist during the delayed
     * teardown after resetCall.
     */
    fun localVideo(): VideoTrack? =
        localVideoTrack.takeIf { _state.value.phase != VoiceCallPhase.Idle }

    fun remoteVideo(peerId: String): VideoTrack? =
        if (_state.value.phase == VoiceCallPhase.Idle) null else findSession(peerId)?.remoteVideoTrack

    fun sharedEglContext(): EglBase.Context? =
        if (_state.value.phase == VoiceCallPhase.Idle) null else eglBase?.eglBaseContext

    /**
     * Muting disables the local track rather than stopping capture, and drops the pending self
     * speaking window so the indicator clears at once.
     */
    fun toggleMute() {
        val s = _state.value
        // До начала звонка локального трека может не быть.
        if (s.phase == VoiceCallPhase.Idle || s.phase == VoiceCallPhase.Prompt) return
        val nextMuted = !s.muted
        // The track may still be null here; the flag still flips, and ensureLocalMedia applies it
        // when the track is created.
        localTrack?.setEnabled(!nextMuted)
        if (nextMuted && selfId.isNotBlank()) speakingUntil.remove(selfId)
        _state.update { st ->
            st.copy(
                muted = nextMuted,
                participants = st.participants
                    .map { p -> if (p.self) p.copy(speaking = false) else p },
            )
        }
    }

    /** Свернуть экран звонка (Outgoing/Incoming/Connecting/Active). */
    fun minimize() {
        // Only phases with a call screen can minimize; restore clears the flag in any phase.
        val s = _state.value
        if (s.phase in setOf(VoiceCallPhase.Outgoing, VoiceCallPhase.Incoming,
                VoiceCallPhase.Connecting, VoiceCallPhase.Active)) {
            _state.update { st -> st.copy(minimized = true) }
        }
    }

    /** Развернуть экран звонка. */
    fun restore() {
        _state.update { st -> st.copy(minimized = false) }
    }

    /** Завершить звонок с любой фазы. */
    fun hangup() {
        // Incoming and Prompt go through reject or cancel; live phases send call_hangup when a
        // call id exists and reset either way.
        val s = _state.value
        when (s.phase) {
            VoiceCallPhase.Incoming -> rejectIncoming()
            VoiceCallPhase.Prompt -> cancelPreparedCall()
            VoiceCallPhase.Idle -> Unit
            else -> {
                val callId = s.callId
                if (!callId.isNullOrBlank()) socket.send("call_hangup") { put("callId", callId) }
                resetCall()
            }
        }
    }

    /** Применить текущие настройки громкости микрофона, вывода и заглушения. */
    fun refreshAudioPreferences() {
        // Volumes and deafen are read from prefs on each call; deafen disables every remote audio
        // track instead of lowering its volume.
        localTrack?.setVolume(prefs.voiceMicVolume.toDouble())
        sessions.values.forEach {
            it.remoteTrack?.setVolume(prefs.voiceOutVolume.toDouble())
            it.remoteTrack?.setEnabled(!prefs.voiceDeafen)
        }
    }

    /** Очистить поле error. */
    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Incoming and Prompt do not count as live; onJoinedLiveCall relies on this split.
     */
    fun isInLiveCall(): Boolean {
        return _state.value.phase in setOf(
            VoiceCallPhase.Outgoing,
            VoiceCallPhase.Connecting,
            VoiceCallPhase.Active,
        )
    }

    /** Принудительно завершить звонок локально. */
    fun endLocally() {
        // No call_hangup is sent, so the server is not told the call ended.
        resetCall()
    }

    /**
     * resetCall schedules a delayed teardown on the scope, so flushPendingMediaTeardown runs it
     * now; only then are the factory, audio module and EGL base released and the scope that would
     * have run the job cancelled.
     */
    fun shutdown() {
        resetCall()
        flushPendingMediaTeardown()
        // Each release is wrapped so one failure does not stop the others.
        runCatching { factory?.dispose() }
        factory = null
        runCatching { audioDeviceModule?.release() }
        audioDeviceModule = null
        runCatching { eglBase?.release() }
        eglBase = null
        scope.cancel()
    }

    // ─── Permission helper ─────────────────────────────────────────────────────

    private fun requestPermissionOrRun(action: PermissionAction) {
        // With RECORD_AUDIO already granted the action runs at once; otherwise the call screen is
        // shown in a phase that matches the action while the UI asks for access.
        val granted = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            when (action) {
                PermissionAction.StartOutgoing -> beginOutgoing()
                PermissionAction.AcceptIncoming -> beginAccept()
                PermissionAction.JoinExisting -> beginJoinExisting()
            }
            return
        }
        // Нет разрешения — запоминаем действие и помечаем состояние needsMicrophonePermission,
        // чтобы UI запросил доступ к микрофону.
        permissionAction = action
        when (action) {
            PermissionAction.StartOutgoing -> {
                // Without a target this returns with permissionAction already stored but without
                // raising needsMicrophonePermission.
                val target = pendingTarget ?: return
                _state.value = outgoingState(target, VoiceCallPhase.Outgoing).copy(
                    needsMicrophonePermission = true,
                )
            }
            PermissionAction.JoinExisting -> {
                val target = pendingTarget ?: return
                // A join goes straight to Connecting with the pending call id, so signals for that
                // call pass isCurrentCall while the prompt is up.
                _state.value = outgoingState(target, VoiceCallPhase.Connecting).copy(
                    callId = pendingJoinCallId,
                    role = "joiner",
                    needsMicrophonePermission = true,
                )
            }
            else -> {
                // AcceptIncoming keeps the Incoming state and only raises the flag.
                _state.update {
                    it.copy(
                        needsMicrophonePermission = true,
                    )
                }
            }
        }
    }

    // ─── Исходящий звонок ──────────────────────────────────────────────────────

    private fun beginOutgoing() {
        // A teardown still pending from the previous call would otherwise run after its delay and
        // release the media this call is about to create.
        flushPendingMediaTeardown()
        val target = pendingTarget ?: return
        // Checked before any media is created, since the invite is the next thing sent.
        if (!socket.isOpen) {
            resetCall("Нет соединения с сервером")
            return
        }
        _state.value = outgoingState(target, VoiceCallPhase.Outgoing)
        // State becomes Outgoing before media starts, so ensureLocalMedia reads this call's muted
        // and speaker flags.
        if (!ensureLocalMedia()) {
            resetCall("Не удалось включить микрофон")
            return
        }
        // The foreground service starts only after the microphone works; resetCall stops it on any
        // later failure.
        startCallForegroundService()
        when {
            // A group invite is addressed by room; a direct one by peer id, with the room id added
            // when there is one.
            target.isGroup -> socket.send("call_invite") {
                put("roomId", target.roomId)
            }
            !target.peerId.isNullOrBlank() -> socket.send("call_invite") {
                put("toUserId", target.peerId)
                if (!target.roomId.isNullOrBlank()) put("roomId", target.roomId)
            }
            else -> resetCall("Не удалось определить собеседника")
        }
    }

    // ─── Accept входящего ──────────────────────────────────────────────────────

    private fun beginAccept() {
        flushPendingMediaTeardown()
        // Media starts before the state leaves Incoming, so a microphone failure resets straight
        // from the ringing screen.
        val callId = _state.value.callId ?: return
        if (!ensureLocalMedia()) {
            resetCall("Не удалось включить микрофон")
            return
        }
        // role becomes callee or joiner; handleAccepted later lets only a caller create the 1:1
        // offer.
        _state.update {
            it.copy(
                phase = VoiceCallPhase.Connecting,
                participants = it.participants.map { p ->
                    if (p.self) p.copy(ringing = false, connected = true) else p
                },
                role = if (it.isGroup) "joiner" else "callee",
                minimized = false,
            )
        }
        startCallForegroundService()
        // No peer session is created here; handleAccepted, handlePeerJoined and handleOffer create
        // them as signals arrive.
        socket.send("call_accept") { put("callId", callId) }
    }

    private fun beginJoinExisting() {
        flushPendingMediaTeardown()
        // Falls back to the state's call id when no join id is pending.
        val callId = pendingJoinCallId ?: _state.value.callId
        val target = pendingTarget
        // Each check resets with its own message before any join state is built.
        if (callId.isNullOrBlank()) {
            resetCall("Звонок уже недоступен")
            return
        }
        if (!socket.isOpen) {
            resetCall("Нет соединения с сервером")
            return
        }
        if (!ensureLocalMedia()) {
            resetCall("Не удалось включить микрофон")
            return
        }
        // The call is found by id first and by the target's room second; either may be missing,
        // and the state then falls back to the target's room and name.
        val active = _activeGroupVoices.value.values.firstOrNull { it.callId == callId }
            ?: target?.roomId?.let { _activeGroupVoices.value[it] }
        // The caller's own entry is dropped from the server list and prepended with self, so
        // self appears once.
        val existing = active?.participants.orEmpty().filterNot { sameUser(it.id, selfId) }
        val participants = mergeParticipants(
            listOf(
                VoiceCallParticipant(
                    id = selfId.ifBlank { "self" },
                    nick = selfNick.ifBlank { "Вы" },
                    self = true,
                    connected = true,
                ),
            ),
            existing,
        )
        // A fresh state replaces the one shown during the permission prompt.
        _state.value = VoiceCallState(
            phase = VoiceCallPhase.Connecting,
            callId = callId,
            roomId = active?.roomId ?: target?.roomId,
            isGroup = true,
            groupName = active?.groupName ?: target?.groupName.orEmpty(),
            role = "joiner",
            participants = participants,
        )
        startCallForegroundService()
        socket.send("call_accept") { put("callId", callId) }
    }

    /**
     * Builds the caller's view before any server reply: self first, not connected while only
     * prompting, then the other group members or the single peer. handleRinging later replaces the
     * others with the server's ringing list.
     */
    private fun outgoingState(target: VoiceCallTarget, phase: VoiceCallPhase): VoiceCallState {
        return VoiceCallState(
            phase = phase,
            roomId = target.roomId,
            peerId = target.peerId,
            peerNick = target.peerNick,
            isGroup = target.isGroup,
            groupName = target.groupName,
            role = "caller",
            participants = listOf(
                VoiceCallParticipant(
                    id = selfId.ifBlank { "self" },
                    nick = selfNick.ifBlank { "Вы" },
                    self = true,
                    connected = phase != VoiceCallPhase.Prompt,
                )
            ) + if (target.isGroup) {
                // Other members start with every flag off, and a blank nick falls back to a placeholder.
                target.members
                    .filterNot { sameUser(it.id, selfId) }
                    .map { member ->
                        VoiceCallParticipant(
                            id = member.id,
                            nick = member.nick.ifBlank { "Участник" },
                        )
                    }
            } else {
                // A direct target without a peer id yields only the self row, and beginOutgoing
                // then resets with an error.
                listOfNotNull(target.peerId?.let { peerId ->
                    VoiceCallParticipant(
                        id = peerId,
                        nick = target.peerNick.ifBlank { "Собеседник" },
                    )
                })
            },
        )
    }

    /**
     * Builds the factory on first use and caches it with its audio module. Any failure returns
     * null and leaves the factory unset, so the next call tries again.
     */
    private fun ensureFactory(): PeerConnectionFactory? {
        factory?.let { return it }
        return runCatching {
            // initialize is process-wide, so the companion flag keeps a second manager from
            // calling it again.
            if (factoryInitialized.compareAndSet(false, true)) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .setFieldTrials("WebRTC-PixelLimitResource/Disabled/")
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
            }
            // Read before the audio module is built, so the same flag drives both the hardware
            // suppressor here and the software constraint in ensureLocalMedia.
            hardwareNoiseSuppressor = runCatching { NoiseSuppressor.isAvailable() }.getOrDefault(false)
            val adm = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(hardwareNoiseSuppressor)
                .setAudioRecordDataCallback(micGate)
                .createAudioDeviceModule()
            // The EGL base is kept even when factory creation fails, and the encoder and decoder
            // factories share its context with renderers.
            val base = eglBase ?: EglBase.create().also { eglBase = it }
            PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(base.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(base.eglBaseContext))
                .createPeerConnectionFactory()
                .also {
                    audioDeviceModule = adm
                    factory = it
                }
        }.getOrNull()
    }

    /**
     * An existing track is reused: it is re-enabled per the mute flag, volumes are re-applied, and
     * the audio route, focus and speaking monitor are re-armed; configureAudioRoute and
     * startSpeakingMonitor guard against double registration.
     */
    private fun ensureLocalMedia(): Boolean {
        localTrack?.let {
            it.setEnabled(!_state.value.muted)
            refreshAudioPreferences()
            configureAudioRoute()
            startSpeakingMonitor()
            return true
        }
        val peerFactory = ensureFactory() ?: return false
        // Any failure while creating the source or track returns false, and every caller then
        // resets the call with a microphone error.
        return runCatching {
            val constraints = MediaConstraints().apply {
                optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                // Software noise suppression only when the device has no hardware suppressor
                optional.add(
                    MediaConstraints.KeyValuePair(
                        "googNoiseSuppression",
                        if (hardwareNoiseSuppressor) "false" else "true",
                    )
                )
                optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
                optional.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
                optional.add(MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"))
            }
            val source = peerFactory.createAudioSource(constraints)
            // The nanoTime suffix keeps track ids distinct across calls made with the same
            // factory.
            localTrack = peerFactory.createAudioTrack("aura-audio-${System.nanoTime()}", source).apply {
                setEnabled(!_state.value.muted)
                setVolume(prefs.voiceMicVolume.toDouble())
            }
            audioSource = source
            configureAudioRoute()
            startSpeakingMonitor()
            true
        }.getOrElse {
            false
        }
    }

    /**
     * Creates the camera pipeline on first use, starts capture with the current profile and
     * attaches the track to every session. Any exception inside the block releases the whole
     * pipeline and reports an error.
     */
    private fun enableCamera() {
        if (_state.value.cameraOn || _state.value.cameraBusy || _state.value.screenBusy) return
        if (_state.value.screenOn) stopScreenShare(notify = false)
        // screenOn is forced off and cameraBusy raised before the slow camera work, so concurrent
        // toggles return early.
        _state.update { it.copy(screenOn = false, cameraBusy = true) }
        val ok = runCatching {
            val pcf = ensureFactory() ?: error("factory")
            val egl = eglBase?.eglBaseContext ?: error("egl")
            if (localVideoTrack == null) {
                // Camera2 is used where supported; the first front camera is chosen, then the
                // first back one, and no camera at all fails the block.
                val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(appContext)) {
                    Camera2Enumerator(appContext)
                } else {
                    Camera1Enumerator(false)
                }
                val deviceNames = enumerator.deviceNames.toList()
                val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                    ?: deviceNames.firstOrNull { enumerator.isBackFacing(it) }
                    ?: error("camera")
                val capturer = enumerator.createCapturer(deviceName, null) ?: error("capturer")
                // The texture helper delivers camera frames on the shared EGL context into the
                // source's capturer observer.
                val helper = SurfaceTextureHelper.create("AuraCameraCapture", egl)
                val source = pcf.createVideoSource(false)
                capturer.initialize(helper, appContext, source.capturerObserver)
                val track = pcf.createVideoTrack("aura-video-${System.nanoTime()}", source)
                videoCapturer = capturer
                surfaceTextureHelper = helper
                videoSource = source
                localVideoTrack = track
                // frontCamera starts from the chosen device and is updated later by switchCamera.
                _state.update { it.copy(frontCamera = enumerator.isFrontFacing(deviceName)) }
            }
            localVideoTrack?.setEnabled(true)
            // A track can exist with capture stopped after disableCamera, so capture restarts here
            // without rebuilding the pipeline.
            if (!videoCaptureStarted) {
                val profile = currentVideoSendProfile()
                videoCapturer?.startCapture(profile.captureW, profile.captureH, profile.fps)
                // adaptOutputFormat asks the source to scale frames to the profile; a failure
                // there does not fail the camera start.
                runCatching {
                    videoSource?.adaptOutputFormat(profile.captureW, profile.captureH, profile.fps)
                }
                videoCaptureStarted = true
            }
            // The network watch re-applies send limits when connectivity changes while video is
            // sent.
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
                        if (p.self) p.copy(videoActive = true) else p
                    }
                )
            }
            // Limits are applied again about 0.4 s and 1.6 s after start, after the asynchronous
            // track swap on each session's sender has had time to run.
            scope.launch {
                delay(400)
                sessions.values.forEach { applyVoiceSenderBitrate(it) }
                delay(1200)
                sessions.values.forEach { applyVoiceSenderBitrate(it) }
            }
        } else {
            // On failure every video object is released, including any that existed before this
            // call.
            releaseVideoPipeline()
            _state.update { it.copy(cameraOn = false, cameraBusy = false) }
            reportCallError("Не удалось включить камеру")
        }
    }

    /**
     * Only stops capture and disables the track; capturer, source and track stay for a quick
     * re-enable, and the senders keep the disabled track.
     */
    private fun disableCamera() {
        // Refuses while a camera operation is pending, so it cannot overlap enableCamera or
        // switchCamera.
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
                participants = it.participants.map { p -> if (p.self) p.copy(videoActive = false) else p }
            )
        }
        sendMediaState()
    }

    /**
     * Both paths end in promoteVideoSendOnSignalingThread, which performs the swap; a sender
     * already holding the track is recorded first. Returns false only when no local video track
     * exists.
     */
    private fun attachLocalVideo(session: PeerSession): Boolean {
        val track = localVideoTrack ?: return false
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
        // The checks inside skip the swap if the call went Idle or the session was removed before
        // the callback ran.
        session.pc.getStats { _ ->
            if (_state.value.phase == VoiceCallPhase.Idle || !sessions.containsKey(session.peerId)) return@getStats
            val track = localVideoTrack ?: return@getStats
            // The first live video transceiver is the slot createSession filled with the
            // placeholder; setTrack replaces its track without renegotiation, and false keeps
            // ownership of the track here.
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
                // Without a video transceiver the track is added as a new sender; a null result
                // leaves no recorded video sender for the session.
                val added = runCatching {
                    session.pc.addTrack(track, listOf("aura-call"))
                }.getOrNull()
                session.localVideoSender = added
                Log.i(TAG, "addTrack local video peer=${session.nick}")
            }
            // This runs once per session, so a group can send several media-state messages for one
            // change.
            sendMediaState()
        }
    }

    /** Выключенная видеодорожка-заглушка для video m-line. */
    private fun ensurePlaceholderVideoTrack(): VideoTrack? {
        // Created once and shared by every session; the disabled track keeps a video sender in
        // each connection so camera or screen can later be swapped in with setTrack.
        placeholderVideoTrack?.let { return it }
        val pcf = factory ?: ensureFactory() ?: return null
        val source = pcf.createVideoSource(false)
        val track = pcf.createVideoTrack("aura-video-slot", source)
        track.setEnabled(false)
        placeholderVideoSource = source
        placeholderVideoTrack = track
        return track
    }

    /**
     * Called only from teardownMediaPipeline, after every session has been closed.
     */
    private fun releasePlaceholderVideo() {
        runCatching { placeholderVideoTrack?.setEnabled(false) }
        runCatching { placeholderVideoTrack?.dispose() }
        placeholderVideoTrack = null
        runCatching { placeholderVideoSource?.dispose() }
        placeholderVideoSource = null
    }

    /**
     * Sends the local camera and screen flags for the current call, and nothing before a call id
     * exists. cameraOn carries isSendingVideo, so a screen share also reports cameraOn true, which
     * handleMediaState on the other side requires before it shows screenOn.
     */
    private fun sendMediaState() {
        val callId = _state.value.callId ?: return
        socket.send("call_media_state") {
            put("callId", callId)
            put("cameraOn", isSendingVideo())
            put("screenOn", _state.value.screenOn)
        }
    }

    private fun isSendingVideo(): Boolean = _state.value.cameraOn || _state.value.screenOn

    /**
     * Tears down any camera pipeline, then builds a screen pipeline from the projection intent and
     * attaches it to every session. The generation captured here lets a late MediaProjection stop
     * from an older capture be ignored.
     */
    private fun startScreenShare(permissionData: Intent) {
        val current = _state.value
        if (current.screenOn || current.screenBusy) return
        if (current.phase !in setOf(
                VoiceCallPhase.Outgoing,
                VoiceCallPhase.Connecting,
                VoiceCallPhase.Active,
            )
        ) return

        // screenOn goes up before capture so the flags show the share in progress, and screenBusy
        // blocks other toggles until the outcome is known.
        _state.update { it.copy(screenOn = true, screenBusy = true) }
        startCallForegroundService()
        // The capturer and track are checked too, because a camera stopped by disableCamera keeps
        // its pipeline while cameraOn is false.
        if (_state.value.cameraOn || videoCapturer != null || localVideoTrack != null) {
            // Камера и экран делят один пайплайн: перед захватом экрана освобождаем камеру.
            runCatching { localVideoTrack?.setEnabled(false) }
            releaseVideoPipeline()
            _state.update { it.copy(cameraOn = false) }
        }

        // The generation is taken after the camera release and before capture; a failure bumps it
        // again so the abandoned callback cannot start a stop.
        val generation = screenShareGeneration.incrementAndGet()
        val started = runCatching {
            val usedFactory = ensureFactory() ?: error("factory")
            val base = eglBase?.eglBaseContext ?: error("egl")
            val projectionCallback = object : MediaProjection.Callback() {
                override fun onStop() {
                    // Ignored when a newer start, stop or reset changed the generation, or while
                    // stopScreenShare already runs; otherwise the stop is posted to the scope.
                    if (screenShareGeneration.get() != generation || stoppingScreen.get()) return
                    scope.launch { onScreenShareStopped() }
                }
            }
            val nextCapturer = ScreenCapturerAndroid(permissionData, projectionCallback)
            val nextHelper = SurfaceTextureHelper.create("AuraScreenCapture", base)
            // true marks the source as screencast content.
            val nextSource = usedFactory.createVideoSource(true)
            nextCapturer.initialize(nextHelper, appContext, nextSource.capturerObserver)
            val profile = currentScreenSendProfile()
            // The new capturer, helper, source and track are stored in the fields only after every
            // step has succeeded.
            nextCapturer.startCapture(profile.captureW, profile.captureH, profile.fps)
            runCatching {
                nextSource.adaptOutputFormat(profile.captureW, profile.captureH, profile.fps)
            }
            val nextTrack = usedFactory.createVideoTrack("aura-screen-${System.nanoTime()}", nextSource)
            nextTrack.setEnabled(true)
            videoCapturer = nextCapturer
            surfaceTextureHelper = nextHelper
            videoSource = nextSource
            localVideoTrack = nextTrack
            videoCaptureStarted = true
            ensureNetworkWatch()
            // Each session receives the screen track through the same sender path the camera uses.
            sessions.values.forEach(::attachLocalVideo)
            true
        }.getOrDefault(false)

        if (!started) {
            // Bumping the generation detaches the failed capture's stop callback before the
            // pipeline is released.
            screenShareGeneration.incrementAndGet()
            releaseVideoPipeline()
            _state.update { state ->
                state.copy(
                    screenBusy = false,
                    screenOn = false,
                    participants = state.participants.map { participant ->
                        if (participant.self) {
                            participant.copy(
                                screenSharing = false,
                                videoActive = false,
                            )
                        } else participant
                    },
                )
            }
            startCallForegroundService()
            reportCallError("Не удалось начать демонстрацию экрана")
            return
        }

        // cameraOn stays false because the camera pipeline was released above; toggleCamera
        // rebuilds it after the share ends.
        _state.update { state ->
            state.copy(
                screenBusy = false,
                screenOn = true,
                cameraOn = false,
                participants = state.participants.map { participant ->
                    if (participant.self) {
                        participant.copy(
                            screenSharing = true,
                            videoActive = true,
                        )
                    } else participant
                },
            )
        }
        startCallForegroundService()
        sendMediaState()
        // Same two-step limit refresh as after enableCamera.
        scope.launch {
            delay(400)
            sessions.values.forEach(::applyVoiceSenderBitrate)
            delay(1_200)
            sessions.values.forEach(::applyVoiceSenderBitrate)
        }
    }

    /**
     * Runs once at a time through stoppingScreen and returns early when no share is on and the
     * capturer is not a screen capturer. notify false skips the media-state message; the two
     * callers using it go on to a camera change.
     */
    internal fun stopScreenShare(notify: Boolean = true) {
        if (!_state.value.screenOn && videoCapturer !is ScreenCapturerAndroid) {
            return
        }
        if (!stoppingScreen.compareAndSet(false, true)) return
        // The generation is bumped first, so an onStop raised while the capturer is released is
        // ignored.
        screenShareGeneration.incrementAndGet()
        try {
            _state.update { it.copy(screenBusy = true) }
            // screenBusy is raised during the release so other toggles wait.
            releaseVideoPipeline()
            _state.update { state ->
                state.copy(
                    screenOn = false,
                    screenBusy = false,
                    participants = state.participants.map { participant ->
                        if (participant.self) {
                            participant.copy(
                                screenSharing = false,
                                videoActive = false,
                            )
                        } else participant
                    },
                )
            }
            if (notify) sendMediaState()
            startCallForegroundService()
        } finally {
            // Cleared in finally so an exception during release cannot block later stops.
            stoppingScreen.set(false)
        }
    }

    // --- Единый видео-пайплайн: остановка и освобождение ---

    private fun releaseVideoPipeline() {
        // Stops capture only if it was started, then disposes capturer, track, source and texture
        // helper in that order and nulls each, so calling it again is harmless. Senders may still
        // reference the disposed track; applyVoiceSenderBitrate tolerates that.
        runCatching { localVideoTrack?.setEnabled(false) }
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

    /**
     * The first call per call saves the mode and speaker state that restoreAudioRoute puts back;
     * every call re-asserts communication mode, focus and the current speaker choice.
     */
    private fun configureAudioRoute() {
        if (!audioRouteActive) {
            previousAudioMode = audioManager.mode
            previousSpeaker = audioManager.isSpeakerphoneOn
            audioRouteActive = true
            runCatching {
                // The device callback stays registered only while the route is active;
                // restoreAudioRoute unregisters it.
                audioManager.registerAudioDeviceCallback(audioDeviceCallback, Handler(Looper.getMainLooper()))
            }
        }
        runCatching { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION }
        requestCallAudioFocus()
        applySpeakerRoute(_state.value.speakerOn)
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

    /**
     * On O and later the request object is kept, because abandoning focus needs the same instance;
     * older releases request focus on the voice-call stream.
     */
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
            runCatching { audioManager.requestAudioFocus(request) }
        } else {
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

    /**
     * The stored request is nulled before abandoning, so a second call does nothing.
     */
    private fun abandonCallAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { request ->
                audioFocusRequest = null
                runCatching { audioManager.abandonAudioFocusRequest(request) }
            }
        } else {
            @Suppress("DEPRECATION")
            runCatching { audioManager.abandonAudioFocus(audioFocusListener) }
        }
    }
    /**
     * On S and later a communication device is picked from the available list and cleared when
     * none matches; older releases only set the speakerphone flag. Communication mode is set each
     * time.
     */
    private fun applySpeakerRoute(enabled: Boolean) {
        runCatching { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            val device = if (enabled) {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            } else {
                // Prefer a headset; fall back to the earpiece.
                devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            }
            if (device != null) {
                runCatching { audioManager.setCommunicationDevice(device) }
            } else {
                runCatching { audioManager.clearCommunicationDevice() }
            }
        } else {
            @Suppress("DEPRECATION")
            runCatching { audioManager.isSpeakerphoneOn = enabled }
        }
    }

    /**
     * Undoes configureAudioRoute only if it ran: unregisters the device callback, clears the
     * chosen device or restores the saved speaker flag, restores the saved mode and abandons
     * focus.
     */
    private fun restoreAudioRoute() {
        if (!audioRouteActive) return
        runCatching { audioManager.unregisterAudioDeviceCallback(audioDeviceCallback) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audioManager.clearCommunicationDevice() }
        } else {
            @Suppress("DEPRECATION")
            runCatching { audioManager.isSpeakerphoneOn = previousSpeaker }
        }
        runCatching { audioManager.mode = previousAudioMode }
        abandonCallAudioFocus()
        audioRouteActive = false
    }

    /**
     * Returns the existing session for a peer, re-offering only when no offer is pending and no
     * remote description has been set; otherwise builds a connection with local audio and a video
     * slot and registers it under the peer id. Blank ids, self, missing media or a failed factory
     * give null.
     */
    private fun createSession(peerId: String, peerNick: String, makeOffer: Boolean): PeerSession? {
        if (peerId.isBlank() || sameUser(peerId, selfId)) return null
        sessions[peerId]?.let { existing ->
            if (makeOffer && !existing.offerInFlight && !existing.remoteSet) {
                createOffer(existing)
            }
            return existing
        }
        // Local audio must exist before the connection so its track can be added right after
        // creation.
        if (!ensureLocalMedia()) return null
        val peerFactory = ensureFactory() ?: return null

        // lateinit because the observer is built before the session it refers to; the track
        // callbacks come from remote descriptions applied after holder is assigned.
        lateinit var holder: PeerSession
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {
                // Returning to STABLE applies a remote offer stored by queueRemoteOffer during
                // another negotiation, then answers it; a blank stored SDP is dropped.
                if (newState == PeerConnection.SignalingState.STABLE) {
                    val session = sessions[peerId] ?: return
                    val pending = session.pendingRemoteSdp ?: return
                    session.pendingRemoteSdp = null
                    if (pending.isNotBlank()) {
                        Log.i("AuraCallVideo", "apply queued remote offer peer=${session.nick}")
                        applyRemoteDescription(
                            session = session,
                            type = SessionDescription.Type.OFFER,
                            sdp = pending,
                            onApplied = { createAnswer(session) },
                        )
                    }
                }
            }

            // CONNECTED and COMPLETED mark the peer up; FAILED schedules recovery after 1.5 s and
            // DISCONNECTED after 5 s, since a disconnected ICE link can come back on its own.
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                when (newState) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> markPeerConnected(peerId)
                    PeerConnection.IceConnectionState.FAILED -> {
                        markPeerDisconnected(peerId)
                        schedulePeerRecovery(peerId, 1_500)
                    }
                    PeerConnection.IceConnectionState.DISCONNECTED -> {
                        markPeerDisconnected(peerId)
                        schedulePeerRecovery(peerId, 5_000)
                    }
                    else -> Unit
                }
            }

            // Standardized and legacy ICE events share one handler, so a transition can arrive
            // twice; markPeerConnected and schedulePeerRecovery handle repeats.
            override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                onIceConnectionChange(newState)
            }

            // Connection state is treated like ICE state; CLOSED only marks the peer down, with no
            // recovery.
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> markPeerConnected(peerId)
                    PeerConnection.PeerConnectionState.FAILED -> {
                        markPeerDisconnected(peerId)
                        schedulePeerRecovery(peerId, 1_500)
                    }
                    PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        markPeerDisconnected(peerId)
                        schedulePeerRecovery(peerId, 5_000)
                    }
                    PeerConnection.PeerConnectionState.CLOSED -> markPeerDisconnected(peerId)
                    else -> Unit
                }
            }

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit

            // Each local candidate is sent as soon as it is gathered, and in a group it goes to
            // this peer only. Candidates gathered while no call id exists are dropped.
            override fun onIceCandidate(candidate: IceCandidate) {
                val current = _state.value
                val callId = current.callId ?: return
                socket.send("call_ice") {
                    put("callId", callId)
                    if (current.isGroup) put("toUserId", peerId)
                    put("candidate", JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex))
                }
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

            override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) = Unit

            // onAddStream, onAddTrack and onTrack can report the same track;
            // attachRemoteVideoTrack returns early for a track it already holds.
            override fun onAddStream(stream: MediaStream) {
                stream.audioTracks.firstOrNull()?.let { attachRemoteTrack(peerId, holder, it) }
                stream.videoTracks.firstOrNull()?.let { attachRemoteVideoTrack(peerId, holder, it) }
            }

            override fun onRemoveStream(stream: MediaStream) = Unit

            override fun onDataChannel(dataChannel: DataChannel) = Unit

            override fun onRenegotiationNeeded() = Unit

            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                when (val track = receiver.track()) {
                    is AudioTrack -> attachRemoteTrack(peerId, holder, track)
                    is VideoTrack -> attachRemoteVideoTrack(peerId, holder, track)
                }
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                when (val track = transceiver.receiver.track()) {
                    is AudioTrack -> attachRemoteTrack(peerId, holder, track)
                    // The transceiver's direction is known only once the description is applied, so
                    // the best track is picked again shortly after.
                    is VideoTrack -> {
                        attachRemoteVideoTrack(peerId, holder, track)
                        scheduleRemoteVideoHarvest(holder)
                    }
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceCandidateError(event: IceCandidateErrorEvent) = Unit
        }

        // MAXBUNDLE with required RTCP mux puts all media on one transport, continual gathering
        // keeps producing candidates after network changes, and Unified Plan gives one transceiver
        // per track.
        val rtc = PeerConnection.RTCConfiguration(iceServers()).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val pc = peerFactory.createPeerConnection(rtc, observer) ?: return null
        holder = PeerSession(peerId, peerNick, pc)
        sessions[peerId] = holder
        // Local audio joins the shared stream id aura-call; a failed addTrack is ignored.
        localTrack?.let { audioTrack ->
            runCatching { pc.addTrack(audioTrack, listOf("aura-call")) }
        }
        // Every connection gets a video sender from the start, carrying the current camera or
        // screen track if one exists and the disabled placeholder otherwise.
        val placeholderVideo = localVideoTrack ?: ensurePlaceholderVideoTrack()
        if (placeholderVideo != null) {
            holder.localVideoSender = runCatching {
                pc.addTrack(placeholderVideo, listOf("aura-call"))
            }.getOrNull()
            Log.i("AuraCallVideo", "video slot sendrecv camera=${localVideoTrack != null} peer=$peerNick")
        }
        // While already sending video, attachLocalVideo moves the current track onto the first
        // video transceiver.
        if (isSendingVideo() && localVideoTrack != null) {
            attachLocalVideo(holder)
        }
        _state.update { current ->
            current.copy(participants = upsertParticipant(
                current.participants,
                VoiceCallParticipant(peerId, peerNick.ifBlank { "Собеседник" }),
            ))
        }
        // Peers learn the local camera and screen flags whenever a session is created.
        sendMediaState()
        // Callers decide who offers; see handleAccepted, handlePeerJoined and the recovery paths.
        if (makeOffer) createOffer(holder)
        return holder
    }
    /**
     * offerInFlight and the STABLE check keep at most one local offer outstanding per session;
     * LocalDescriptionObserver, RollbackSdpObserver and a create failure clear the flag.
     * iceRestart requests new ICE credentials and is used by recovery and the second connect-watch
     * attempt.
     */
    internal fun createOffer(
        session: PeerSession,
        iceRestart: Boolean = false,
    ) {
        if (session.offerInFlight) return
        if (session.pc.signalingState() != PeerConnection.SignalingState.STABLE) return
        // While the camera track is being sent, no new local offer is made for a peer already
        // connected; the call returns and offerInFlight stays unchanged. The first offer and the
        // retries for a peer not yet connected still go out.
        if (isSendingVideo() && localVideoTrack != null && session.connected) {
            Log.i("AuraCallVideo", "skip local offer cameraOn peer=${session.nick}")
            return
        }
        session.offerInFlight = true
        val peer = this
        session.pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                // setLocalAndSend tunes and sets the offer, and LocalDescriptionObserver then
                // sends it as call_offer.
                setLocalAndSend(session, description, "call_offer")
            }

            override fun onCreateFailure(error: String) {
                // A failed create clears the flag so a later attempt can run.
                session.offerInFlight = false
                peer.reportCallError("Не удалось создать соединение")
            }
        }, MediaConstraints().apply {
            if (iceRestart) {
                mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            }
        })
    }

    /**
     * No guard is needed: both callers run this only after a remote offer has been applied.
     */
    private fun createAnswer(session: PeerSession) {
        val peer = this
        session.pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                setLocalAndSend(session, description, "call_answer")
            }

            override fun onCreateFailure(error: String) {
                peer.reportCallError("Не удалось ответить на звонок")
            }
        }, MediaConstraints())
    }

    /**
     * Hops to the main thread before setting the description, and drops it if the peer's session
     * was replaced or the call went Idle in the meantime.
     */
    private fun setLocalAndSend(
        session: PeerSession,
        description: SessionDescription,
        signal: String,
    ) {
        val run = Runnable {
            val current = findSession(session.peerId) ?: return@Runnable
            if (current !== session || _state.value.phase == VoiceCallPhase.Idle) return@Runnable
            // The SDP is tuned before it is set, so the peer gets the same text that is applied here.
            val tuned = SessionDescription(description.type, tuneCallSdp(description.description))
            session.pc.setLocalDescription(LocalDescriptionObserver(session, this, tuned, signal), tuned)
        }
        // SDP callbacks arrive on WebRTC's signaling thread; posting keeps session and state
        // changes on the main thread used everywhere else.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    }

    /**
     * Паркуем камеру отдельно по peer: в видео-sender ставится заглушка вместо трека камеры.
     */
    private fun parkCameraTrack(session: PeerSession) {
        // Acts only when the video sender currently holds the camera or screen track.
        // restoreCameraAfterAnswer tells restoreCameraTrack, run by LocalDescriptionObserver, to
        // swap it back once the local description is set; handleOffer parks before answering.
        if (!isSendingVideo()) return
        val track = localVideoTrack ?: return
        val placeholder = ensurePlaceholderVideoTrack() ?: return
        val sender = videoSender(session) ?: return
        if (sender.track() !== track) return
        // A failed swap leaves the real track on the sender and no restore flag.
        if (!runCatching { sender.setTrack(placeholder, false) }.getOrDefault(false)) return
        session.restoreCameraAfterAnswer = true
        session.localVideoSender = sender
        Log.i("AuraCallVideo", "park camera for answer peer=${session.nick}")
    }

    /**
     * Called by LocalDescriptionObserver on success and on failure; it acts only after
     * parkCameraTrack raised the flag, and the flag is cleared even if sending stopped meanwhile.
     */
    internal fun restoreCameraTrack(session: PeerSession) {
        if (!session.restoreCameraAfterAnswer) return
        session.restoreCameraAfterAnswer = false
        val track = localVideoTrack ?: return
        if (!isSendingVideo()) return
        val sender = videoSender(session) ?: return
        if (runCatching { sender.setTrack(track, false) }.getOrDefault(false)) {
            session.localVideoSender = sender
            Log.i("AuraCallVideo", "restore camera after answer peer=${session.nick}")
        }
    }

    /**
     * Same choice as promoteVideoSendOnSignalingThread: the sender of the first video transceiver
     * that is not stopped.
     */
    private fun videoSender(session: PeerSession): RtpSender? =
        session.pc.transceivers.firstNotNullOfOrNull { transceiver ->
            transceiver.takeIf {
                !it.isStopped && it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            }
        }?.sender

    /**
     * Opus tuning runs first, then video; both keep the original separator and trailing newline.
     */
    private fun tuneCallSdp(sdp: String): String =
        tuneVideoSdp(tuneOpusSdp(sdp))

    /**
     * Forces a=ptime:10 and a=maxptime:20 and rewrites the fmtp parameters of every Opus payload,
     * adding an fmtp line where an Opus payload has none.
     */
    private fun tuneOpusSdp(sdp: String): String {
        // Blank input, and SDP without any Opus 48 kHz rtpmap, come back unchanged.
        if (sdp.isBlank()) return sdp
        // The separator is detected once, so CRLF input stays CRLF and plain-LF input stays LF.
        val separator = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val endsWithSeparator = sdp.endsWith(separator)
        // The trailing separator is removed before splitting so no empty last line appears, and
        // added back on join.
        val lines = sdp.removeSuffix(separator).split(separator)
        // Payload numbers of all Opus 48 kHz rtpmaps, for example 111 from "a=rtpmap:111
        // opus/48000/2".
        val opusPayloads = lines.mapNotNull { line ->
            Regex("^a=rtpmap:(\\d+)\\s+opus/48000", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
        }.toSet()
        if (opusPayloads.isEmpty()) return sdp

        var sawPtime = false
        var sawMaxPtime = false
        // Opus payloads that already have an fmtp line; the others get one inserted right after
        // their rtpmap below.
        val seenOpusFmtp = lines.mapNotNull { line ->
            Regex("^a=fmtp:(\\d+)\\s+(.*)$", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { it in opusPayloads }
        }.toMutableSet()
        // ptime and maxptime lines are rewritten wherever they appear, in any media section, and
        // remembered so missing ones can be added afterwards.
        val tuned = buildList(lines.size + 6) {
            lines.forEach { line ->
                when {
                    line.startsWith("a=ptime:", ignoreCase = true) -> {
                        sawPtime = true
                        add("a=ptime:10")
                    }
                    line.startsWith("a=maxptime:", ignoreCase = true) -> {
                        sawMaxPtime = true
                        add("a=maxptime:20")
                    }
                    else -> {
                        val fmtp = Regex("^a=fmtp:(\\d+)\\s+(.*)$", RegexOption.IGNORE_CASE).find(line)
                        if (fmtp != null && fmtp.groupValues[1] in opusPayloads) {
                            add("a=fmtp:${fmtp.groupValues[1]} ${tuneOpusSdpFmtpBody(fmtp.groupValues[2])}")
                        } else {
                            add(line)
                            val rtpmap = Regex("^a=rtpmap:(\\d+)\\s+opus/48000", RegexOption.IGNORE_CASE)
                                .find(line)
                            if (rtpmap != null && rtpmap.groupValues[1] !in seenOpusFmtp) {
                                seenOpusFmtp += rtpmap.groupValues[1]
                                add("a=fmtp:${rtpmap.groupValues[1]} ${tuneOpusSdpFmtpBody("")}")
                            }
                        }
                    }
                }
            }
        }.toMutableList()

        // Missing ptime and maxptime lines go at the end of the first audio section, before the
        // next m= line. Example: "m=audio ...", "a=rtpmap:111 opus/48000/2", "m=video ..." becomes
        // the rtpmap, a new fmtp for 111, a=ptime:10 and a=maxptime:20, then m=video.
        val audioMLine = tuned.indexOfFirst { it.startsWith("m=audio ", ignoreCase = true) }
        if (audioMLine >= 0) {
            var end = audioMLine + 1
            while (end < tuned.size && !tuned[end].startsWith("m=", ignoreCase = true)) end++
            if (!sawPtime) {
                tuned.add(end, "a=ptime:10")
                end++
            }
            if (!sawMaxPtime) tuned.add(end, "a=maxptime:20")
        }

        return tuned.joinToString(separator) + if (endsWithSeparator) separator else ""
    }

    /**
     * Parses the semicolon list into an ordered map, then forces the voice settings; each forced
     * key is removed case-insensitively and re-added at the end, while other keys keep their
     * place. Example: "minptime=20;useinbandfec=0;foo=1" becomes
     * "foo=1;minptime=10;useinbandfec=1;usedtx=0;cbr=0;stereo=0;sprop-stereo=0;maxplaybackrate=48000;maxaveragebitrate=128000".
     */
    private fun tuneOpusSdpFmtpBody(body: String): String {
        val params = linkedMapOf<String, String>()
        body.split(';').forEach { token ->
            val trimmed = token.trim()
            if (trimmed.isEmpty()) return@forEach
            val equals = trimmed.indexOf('=')
            if (equals < 0) {
                params[trimmed] = ""
            } else {
                params[trimmed.substring(0, equals)] = trimmed.substring(equals + 1)
            }
        }
        fun put(key: String, value: String) {
            params.keys.firstOrNull { it.equals(key, ignoreCase = true) }?.let(params::remove)
            params[key] = value
        }
        put("minptime", "10")
        put("useinbandfec", "1")
        put("usedtx", "0")
        // Keep VBR.
        put("cbr", "0")
        put("stereo", "0")
        put("sprop-stereo", "0")
        put("maxplaybackrate", "48000")
        put("maxaveragebitrate", VOICE_OPUS_BITRATE.toString())
        return params.entries.joinToString(";") { (key, value) -> if (value.isEmpty()) key else "$key=$value" }
    }

    /**
     * Passes every m=video section through [rewriteVideoSection]; other lines stay unchanged.
     */
    private fun tuneVideoSdp(sdp: String): String {
        // SDP without any m=video line is returned untouched; separator and trailing newline are
        // kept as in tuneOpusSdp.
        if (sdp.isBlank() || !sdp.contains("m=video", ignoreCase = true)) return sdp
        val separator = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val endsWithSeparator = sdp.endsWith(separator)
        val lines = sdp.removeSuffix(separator).split(separator)
        val out = ArrayList<String>(lines.size + 4)
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            if (!line.startsWith("m=video", ignoreCase = true)) {
                out.add(line)
                index++
                continue
            }
            // The section runs from the m=video line to the next m= line, where the outer loop
            // resumes.
            val section = mutableListOf(line)
            index++
            while (index < lines.size && !lines[index].startsWith("m=", ignoreCase = true)) {
                section.add(lines[index])
                index++
            }
            out.addAll(rewriteVideoSection(section))
        }
        return out.joinToString(separator) + if (endsWithSeparator) separator else ""
    }

    /**
     * Existing fmtp lines of VP8, VP9, H264 and AV1 payloads are rewritten and missing ones added
     * after the rtpmap, but only VP8 and H264 get bitrate parameters, so the others gain no new
     * fmtp. All b=AS and b=TIAS lines are replaced by one b=AS cap.
     */
    private fun rewriteVideoSection(section: List<String>): List<String> {
        val codecPayloads = Regex("^a=rtpmap:(\\d+)\\s+(VP8|VP9|H264|AV1)/", RegexOption.IGNORE_CASE)
        val existingFmtpRegex = Regex("^a=fmtp:(\\d+)\\s+(.*)$", RegexOption.IGNORE_CASE)
        // Maps payload number to codec name for the four listed codecs; RTX, RED and other
        // payloads are left as they are.
        val codecsByPayload = section.mapNotNull { line ->
            codecPayloads.find(line)?.let { it.groupValues[1] to it.groupValues[2] }
        }.toMap()
        val supportedPayloads = codecsByPayload.keys
        val seenPayloads = section.mapNotNull { line ->
            existingFmtpRegex.find(line)?.groupValues?.getOrNull(1)?.takeIf { it in supportedPayloads }
        }.toMutableSet()

        val rewritten = section
            .filterNot { line ->
                line.startsWith("b=AS:", ignoreCase = true) ||
                    line.startsWith("b=TIAS:", ignoreCase = true)
            }
            .flatMap { line ->
                val fmtp = existingFmtpRegex.find(line)
                when {
                    fmtp != null && fmtp.groupValues[1] in supportedPayloads -> {
                        val codec = codecsByPayload[fmtp.groupValues[1]].orEmpty()
                        val body = videoFmtpBody(fmtp.groupValues[2], codec)
                        // A blank rewritten body keeps the original line.
                        if (body.isBlank()) listOf(line) else listOf("a=fmtp:${fmtp.groupValues[1]} $body")
                    }
                    else -> {
                        val result = mutableListOf(line)
                        val rtpmap = codecPayloads.find(line)
                        val payload = rtpmap?.groupValues?.getOrNull(1)
                        if (payload != null && payload !in seenPayloads) {
                            val body = videoFmtpBody("", codecsByPayload[payload].orEmpty())
                            if (body.isNotBlank()) {
                                seenPayloads += payload
                                result.add("a=fmtp:$payload $body")
                            }
                        }
                        result
                    }
                }
            }
            .toMutableList()

        // The existing bandwidth lines were dropped above; a single b=AS line goes after m= (and c=).
        val insertAt = when {
            rewritten.size > 1 && rewritten[1].startsWith("c=", ignoreCase = true) -> 2
            else -> 1
        }.coerceAtMost(rewritten.size)
        // The cap in kbps comes from the active profile, clamped to 600..2500 for camera or
        // 600..4000 for screen. Example: a group camera profile with maxBps 800000 gives b=AS:800,
        // and a screen profile of 1500000 gives b=AS:1500.
        val maxKbps = (activeVideoSendProfile().maxBps / 1_000).coerceIn(
            600, if (_state.value.screenOn) 4_000 else 2_500,
        )
        rewritten.add(insertAt, "b=AS:$maxKbps")
        return rewritten
    }

    /**
     * Parses an fmtp body the same way as the Opus helper; for VP8 and H264 only it sets x-google
     * min, start and max bitrates in kbps from the active profile, the max capped at 2500 for
     * camera or 4000 for screen. Example: a 1:1 camera call on Wi-Fi (350000, 1200000, 2500000
     * bps) gives 350, 1200 and 2500.
     */
    private fun videoFmtpBody(existing: String, codec: String): String {
        val parts = LinkedHashMap<String, String>()
        existing.split(*charArrayOf(';')).forEach { raw ->
            val part = raw.trim()
            if (part.isEmpty()) return@forEach
            val eq = part.indexOf('=')
            if (eq < 0) {
                parts[part] = ""
            } else {
                parts[part.substring(0, eq)] = part.substring(eq + 1)
            }
        }
        if (codec.equals("VP8", true) || codec.equals("H264", true)) {
            val profile = activeVideoSendProfile()
            val remoteMax = if (_state.value.screenOn) 4_000 else 2_500
            // Replaces a parameter regardless of the case its key was written in.
            fun setParam(key: String, value: String) {
                parts.keys.firstOrNull { it.equals(key, true) }?.let { parts.remove(it) }
                parts[key] = value
            }
            setParam("x-google-min-bitrate", (profile.minBps / 1000).toString())
            setParam("x-google-start-bitrate", (profile.startBps / 1000).toString())
            setParam("x-google-max-bitrate", (profile.maxBps / 1000).coerceAtMost(remoteMax).toString())
        }
        return parts.entries.joinToString(";") { (key, value) ->
            if (value.isEmpty()) key else "$key=$value"
        }
    }

    /**
     * Keeps only the first m=video section, dropping every later one with all its lines, and
     * removes the dropped mids from the BUNDLE group line so it names only sections that remain.
     */
    private fun keepFirstVideoMLine(sdp: String): String {
        if (sdp.isBlank() || !sdp.contains("m=video", true)) return sdp
        val newline = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val trailing = sdp.endsWith(newline)
        val lines = mutableListOf<String>()
        val removedMids = linkedSetOf<String>()
        var sawVideo = 0
        var skipVideo = false
        sdp.removeSuffix(newline).split(newline).forEach { line ->
            if (line.startsWith("m=", true)) {
                skipVideo = false
                if (line.startsWith("m=video", true)) {
                    sawVideo++
                    if (sawVideo > 1) skipVideo = true
                }
            }
            if (skipVideo) {
                // Mids are collected only from skipped sections, and their a=mid lines leave with
                // them.
                if (line.startsWith("a=mid:")) removedMids.add(line.substringAfter("a=mid:").trim())
                return@forEach
            }
            lines.add(line)
        }
        if (removedMids.isEmpty()) return lines.joinToString(newline) + if (trailing) newline else ""
        // Drop the mids of removed video sections from the BUNDLE group.
        val out = lines.map { line ->
            if (!line.startsWith("a=group:BUNDLE")) return@map line
            // Splitting on spaces keeps the a=group:BUNDLE token itself, since it never equals a
            // mid.
            line.split(" ").filter { part ->
                part.isNotBlank() && part !in removedMids
            }.joinToString(" ")
        }
        return out.joinToString(newline) + if (trailing) newline else ""
    }

    /**
     * Prepares remote SDP for setRemoteDescription: one video section, no b=AS or b=TIAS lines, no
     * x-google-* fmtp parameters, and an fmtp line left empty is dropped. Example: "a=fmtp:96
     * x-google-min-bitrate=350" disappears, while "a=fmtp:111 minptime=10;useinbandfec=1" stays.
     */
    private fun sanitizeIncomingVideoSdp(sdp: String): String {
        val one = keepFirstVideoMLine(sdp)
        if (one.isBlank() || !one.contains("m=video", true)) return one
        val newline = if (one.contains("\r\n")) "\r\n" else "\n"
        val trailing = one.endsWith(newline)
        val fmtp = Regex("""^(a=fmtp:\d+)\s+(.*)$""", RegexOption.IGNORE_CASE)
        val out = one.removeSuffix(newline).split(newline).mapNotNull { line ->
            if (line.startsWith("b=AS:", true) || line.startsWith("b=TIAS:", true)) return@mapNotNull null
            val m = fmtp.find(line) ?: return@mapNotNull line
            val params = m.groupValues[2].split(*charArrayOf(';'))
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("x-google-", true) }
            if (params.isEmpty()) return@mapNotNull null
            "${m.groupValues[1]} ${params.joinToString(";")}"
        }
        return out.joinToString(newline) + if (trailing) newline else ""
    }

    /**
     * Sets limits on every sender of the session: audio encodings get a fixed cap, video encodings
     * the screen or camera profile with only the first encoding active. If the video parameters
     * are rejected, the minimum bitrate is dropped and they are set once more.
     */
    internal fun applyVoiceSenderBitrate(session: PeerSession) {
        val videoProfile = currentVideoSendProfile()
        session.pc.senders.forEach { sender ->
            // A track the video pipeline has disposed may still sit on a sender, and its kind
            // then throws.
            val kind = runCatching { sender.track()?.kind() }.getOrNull() ?: return@forEach
            runCatching {
                val params = sender.parameters
                // Senders without encodings are skipped; return@forEach leaves only this sender.
                if (params.encodings.isEmpty()) return@forEach
                when (kind) {
                    "audio" -> {
                        params.encodings.forEach { encoding ->
                            encoding.maxBitrateBps = AUDIO_MAX_BPS
                        }
                    }
                    "video" -> {
                        // The screen profile wins while sharing; otherwise the camera profile
                        // computed once above is used.
                        val screenProfile = if (_state.value.screenOn) currentScreenSendProfile() else null
                        val prof = screenProfile ?: videoProfile
                        // Screen: keep resolution over frame rate.
                        // Camera: keep frame rate when bandwidth drops.
                        params.degradationPreference = if (screenProfile != null) {
                            RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                        } else {
                            RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                        }
                        params.encodings.forEachIndexed { index, encoding ->
                            encoding.active = index == 0
                            encoding.minBitrateBps = prof.minBps
                            encoding.maxBitrateBps = prof.maxBps
                            encoding.maxFramerate = prof.fps
                            encoding.scaleResolutionDownBy = prof.scaleDown
                        }
                    }
                    else -> return@forEach
                }
                val applied = sender.setParameters(params)
                if (!applied && kind == "video") {
                    // Retry without the minimum bitrate.
                    params.encodings.forEach { encoding ->
                        encoding.minBitrateBps = null
                    }
                    sender.setParameters(params)
                }
            }
        }
    }

    /**
     * Does nothing unless camera or screen is on; the network callbacks and remote media-state
     * changes call it because the network type and the count of video participants feed the
     * profiles.
     */
    internal fun refreshVideoSendParams() {
        if (!isSendingVideo()) return
        sessions.values.forEach { applyVoiceSenderBitrate(it) }
    }

    /**
     * Blank SDP is ignored. The sanitized text is tried first, with the original as one fallback
     * when sanitizing changed it; if sanitizing emptied the text, the original is used with no
     * fallback.
     */
    private fun applyRemoteDescription(
        session: PeerSession,
        type: SessionDescription.Type,
        sdp: String,
        onApplied: () -> Unit
    ) {
        if (sdp.isBlank()) return
        val safe = sanitizeIncomingVideoSdp(sdp).ifBlank { sdp }
        applyRemoteDescriptionAttempt(session, type, safe, if (safe == sdp) null else sdp, onApplied)
    }

    /**
     * RemoteDescriptionObserver calls this again with fallback as the SDP and null as the next
     * fallback, so at most two attempts are made.
     */
    internal fun applyRemoteDescriptionAttempt(
        session: PeerSession,
        type: SessionDescription.Type,
        sdp: String,
        fallback: String?,
        onApplied: () -> Unit
    ) {
        val desc = SessionDescription(type, sdp)
        session.pc.setRemoteDescription(RemoteDescriptionObserver(session, type, this, sdp, onApplied, fallback), desc)
    }

    /**
     * Logging helper: one entry per m=video section, that section's direction attribute or
     * implicit-sendrecv when it has none, joined with +. Example: a video section with a=recvonly
     * followed by one with no attribute gives "recvonly+implicit-sendrecv"; no video gives "none".
     */
    internal fun videoDirection(sdp: String): String {
        val newline = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val dirs = mutableListOf<String>()
        var inVideo = false
        sdp.split(newline).forEach { line ->
            if (line.startsWith("m=video", true)) {
                inVideo = true
                dirs.add("implicit-sendrecv")
                return@forEach
            }
            if (line.startsWith("m=")) {
                inVideo = false
                return@forEach
            }
            // Only the last direction line of a video section counts, replacing that section's
            // default.
            if (inVideo && line.matches(Regex("""^a=(sendrecv|sendonly|recvonly|inactive)\s*$""", RegexOption.IGNORE_CASE))) {
                if (dirs.isNotEmpty()) {
                    dirs[dirs.lastIndex] = line.substringAfter("a=").trim()
                }
            }
        }
        return dirs.ifEmpty { return "none" }.joinToString("+")
    }

    /**
     * True when any video section has a=sendrecv or a=sendonly; a section without a direction line
     * counts as not sending.
     */
    private fun offerHasVideoSend(sdp: String): Boolean {
        if (sdp.isBlank()) return false
        val newline = if (sdp.contains("\r\n")) "\r\n" else "\n"
        var inVideo = false
        sdp.split(newline).forEach { line ->
            if (line.startsWith("m=video", true)) {
                inVideo = true
                return@forEach
            }
            if (line.startsWith("m=")) {
                inVideo = false
                return@forEach
            }
            if (inVideo && (line.equals("a=sendrecv", true) || line.equals("a=sendonly", true))) {
                return true
            }
        }
        return false
    }

    /**
     * Holds one remote offer per session, and a later one overwrites it; onSignalingChange applies
     * it once the connection is STABLE.
     */
    internal fun queueRemoteOffer(session: PeerSession, sdp: String) {
        session.pendingRemoteSdp = sdp
        Log.i(TAG, "queued remote video offer peer=${session.nick}")
    }

    /**
     * Applies a peer's offer and answers it, handling collisions by signaling state: STABLE
     * applies at once, HAVE_LOCAL_OFFER either keeps our offer or rolls it back, and other states
     * keep the offer only if it may bring video. An unknown sender gets a session that makes no
     * offer of its own.
     */
    private fun handleOffer(message: JSONObject) {
        val snapshot = _state.value
        // A message without fromUserId is attributed to the 1:1 peer in state.
        val fromId = message.optString("fromUserId").ifBlank { snapshot.peerId ?: "" }
        if (fromId.isBlank()) return
        val session =
                findSession(fromId)
                        ?: createSession(fromId, participantNick(fromId), makeOffer = false)
                                ?: return
        // The nested sdp object carries type and sdp as LocalDescriptionObserver sends them; a
        // missing SDP ends handling, though a session may already have been created above.
        val sdp = message.optJSONObject("sdp")?.optString("sdp").orEmpty()
        if (sdp.isBlank()) return
        // Video counts as likely when the SDP offers to send it or the peer last reported its
        // camera on.
        val mayDeliverVideo = offerHasVideoSend(sdp) || remoteCameraStates[canonical(fromId)] == true
        fun applyThenAnswer() {
            applyRemoteDescription(session, SessionDescription.Type.OFFER, sdp) {
                parkCameraTrack(session)
                createAnswer(session)
                harvestRemoteVideoTracks(session)
            }
        }
        Log.i(
                VIDEO_LOG_TAG,
                "offer from=${participantNick(fromId)} state=${session.pc.signalingState()} videoSend=$mayDeliverVideo"
        )
        when (session.pc.signalingState()) {
            PeerConnection.SignalingState.STABLE -> applyThenAnswer()
            PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> {

                // When the incoming offer carries no video and our canonical id sorts at or above
                // the peer's, our own offer wins and theirs is dropped; remote video is checked
                // again after the sync delay. An offer that may carry video always wins. Example:
                // self "b" against peer "a" keeps ours, self "a" against "b" rolls back.
                if (!mayDeliverVideo && canonical(selfId) >= canonical(fromId)) {
                    scope.launch {
                        delay(MEDIA_STATE_SYNC_DELAY_MS)
                        harvestRemoteVideoTracks(session)
                        if (remoteCameraStates[canonical(fromId)] == true) {
                            requestRemoteVideo(fromId, session)
                        }
                    }
                    return
                }

                // Roll back our own pending offer before applying the peer's one.
                session.pc.setLocalDescription(
                        RollbackSdpObserver(session, ::applyThenAnswer, this, sdp),
                        SessionDescription(SessionDescription.Type.ROLLBACK, "")
                )
            }
            else -> {

                // Any other state keeps the offer only when it may carry video; an audio-only
                // offer is dropped.
                if (mayDeliverVideo) queueRemoteOffer(session, sdp)
            }
        }
    }

    /**
     * Answers are accepted only while our offer is pending, so a late or duplicate answer is
     * ignored; once applied, remote video is harvested and sender limits applied again.
     */
    private fun handleAnswer(message: JSONObject) {
        val snapshot = _state.value
        val fromId = message.optString("fromUserId").ifBlank { snapshot.peerId ?: "" }
        val session = findSession(fromId) ?: return
        val sdp = message.optJSONObject("sdp")?.optString("sdp").orEmpty()
        if (session.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        applyRemoteDescription(session, SessionDescription.Type.ANSWER, sdp) {
            harvestRemoteVideoTracks(session)
            applyVoiceSenderBitrate(session)
        }
    }

    /**
     * Candidates wait in pendingIce until a remote description is set, since addIceCandidate needs
     * one, and RemoteDescriptionObserver flushes them. An unknown sender gets a session first so
     * its early candidates are kept.
     */
    private fun handleIce(message: JSONObject) {
        val snapshot = _state.value
        val fromId = message.optString("fromUserId").ifBlank { snapshot.peerId ?: "" }
        if (fromId.isBlank()) return
        val candidateJson = message.optJSONObject("candidate") ?: return
        val sdp = candidateJson.optString("candidate")
        if (sdp.isBlank()) return
        // A missing sdpMLineIndex becomes 0 and a blank sdpMid becomes null.
        val ice =
                IceCandidate(
                        candidateJson.optString("sdpMid").takeIf { it.isNotBlank() },
                        candidateJson.optInt("sdpMLineIndex", 0),
                        sdp
                )
        // The exact key is used here, unlike findSession.
        val session = sessions[fromId]
        if (session != null) {
            if (session.remoteSet) runCatching { session.pc.addIceCandidate(ice) }
                    else session.pendingIce.add(ice)
        } else {
            val created = createSession(fromId, participantNick(fromId), makeOffer = false)
            created?.pendingIce?.add(ice)
        }
    }

    /**
     * Records the peer's camera flag, updates its row and, when the camera is on, re-enables the
     * remote track and after the sync delay harvests and requests video if the flag is still on.
     * screenSharing is shown only when cameraOn is also set.
     */
    private fun handleMediaState(message: JSONObject) {
        val stateSnap = _state.value
        val fromId = message.optString("fromUserId").ifBlank { stateSnap.peerId ?: "" }
        if (fromId.isBlank() || sameUser(fromId, selfId)) return
        // A missing cameraOn counts as off.
        val cameraOn = message.optBoolean("cameraOn", false)
        val screenShareOn = message.optBoolean("screenOn", false) && cameraOn
        remoteCameraStates[canonical(fromId)] = cameraOn
        val session = findSession(fromId)
        _state.update { prev ->
            prev.copy(
                    participants =
                            prev.participants.map { p ->
                                if (sameUser(p.id, fromId))
                                        p.copy(
                                                videoActive = cameraOn,
                                                screenSharing = screenShareOn
                                        )
                                else p
                            }
            )
        }

        // The count of video-active participants feeds currentVideoSendProfile, so local send
        // limits are recomputed.
        refreshVideoSendParams()

        if (cameraOn) {
            session?.remoteVideoTrack?.setEnabled(true)

            scope.launch {
                delay(MEDIA_STATE_SYNC_DELAY_MS)
                if (_state.value.phase == VoiceCallPhase.Idle) return@launch
                if (remoteCameraStates[canonical(fromId)] != true) return@launch
                val target = findSession(fromId) ?: return@launch
                harvestRemoteVideoTracks(target)
                requestRemoteVideo(fromId, target)
            }
        }
    }



    /**
     * Outside live phases this only cancels the signaling-loss timer, and not even that while
     * Incoming. In a live call, a false hasField or a serverCallId equal to ours keeps the call
     * and cancels the timer; a blank or different id ends the call with an error.
     */
    fun onJoinedLiveCall(hasField: Boolean, serverCallId: String?) {

        if (!isInLiveCall()) {
            if (_state.value.phase != VoiceCallPhase.Incoming) noteSignalingRestored()
            return
        }

        if (!hasField) {
            noteSignalingRestored()
            return
        }
        val mine = _state.value.callId
        if (!serverCallId.isNullOrBlank() && serverCallId == mine) {
            noteSignalingRestored()
        } else {
            resetCall("Звонок завершён: соединение потеряно")
        }
    }

    /**
     * Any call_ message for the current call other than call_ended and call_left_active shows
     * signaling works, so the loss timer is cancelled before dispatch. Offer, answer, ICE and
     * media-state messages for another call are ignored.
     */
    internal fun handleSignal(message: JSONObject) {
        val type = message.optString("type")
        if (type.startsWith("call_") && type !in setOf(
                "call_ended",
                "call_left_active"
            ) && isCurrentCall(message)) {
            noteSignalingRestored()
        }
        when (type) {
            "call_roster" -> handleRoster(message)
            "call_incoming" -> handleIncoming(message)
            "call_ringing" -> handleRinging(message)
            "call_accepted" -> handleAccepted(message)
            "call_peer_joined" -> handlePeerJoined(message)
            "call_peer_left", "call_peer_declined" -> handlePeerLeft(message)
            "call_ring_expired" -> handleRingExpired(message)
            "call_ended" -> {
                // The active-call entry is cleared even when the message is not for our call.
                val roomId = message.optString("roomId").trim().takeIf(String::isNotBlank)
                val ended = message.optString("callId").trim().takeIf(String::isNotBlank)
                clearActiveGroupVoice(roomId, ended)
                if (isCurrentCall(message)) resetCall()
            }
            "call_left_active" -> {
                // Refreshes or clears the room's active-call entry, then ends our call if the
                // message is for it.
                rememberActiveGroupVoice(message)
                if (isCurrentCall(message)) resetCall()
            }
            "error" -> handleServerError(message)
            "call_offer" -> if (isCurrentCall(message)) handleOffer(message)
            "call_answer" -> if (isCurrentCall(message)) handleAnswer(message)
            "call_ice" -> if (isCurrentCall(message)) handleIce(message)
            "call_media_state" -> if (isCurrentCall(message)) handleMediaState(message)
            "call_request_offer" -> {
                val p = _state.value

                // Only 1:1 calls honour the request, and the offer is made only in STABLE, with
                // createOffer's own guards still applying.
                if (p.isGroup || p.phase == VoiceCallPhase.Idle) return
                val fromId = message.optString("fromUserId").ifBlank { p.peerId ?: "" }
                if (fromId.isBlank()) return
                val session = findSession(fromId) ?: createSession(fromId, participantNick(fromId), false) ?: return

                if (session.pc.signalingState() == PeerConnection.SignalingState.STABLE) {
                    createOffer(session, iceRestart = false)
                }
            }

            "_socket_closed" -> noteSignalingLost()
            "_socket_error" -> noteSignalingLost()
        }
    }
    /**
     * The caller's confirmation that the invite rings: it records the server's call id, moves a
     * group call straight to Connecting and a direct one to Outgoing, and lists the ringing peers
     * after self.
     */
    private fun handleRinging(message: JSONObject) {
        val callId = message.optString("callId").ifBlank { return }
        val isGroup = message.optBoolean("isGroup", false)
        val ringing = if (isGroup) {
            participantsFrom(message.optJSONArray("ringingPeers"), ringing = true)
        } else {
            val id = message.optString("peerId")
            listOf(
                VoiceCallParticipant(
                    id = id,
                    nick = message.optString("peerNick").ifBlank { "Собеседник" },
                    ringing = true
                )
            ).filter { it.id.isNotBlank() }
        }
        _state.update { old ->
            old.copy(
                phase = if (isGroup) VoiceCallPhase.Connecting else VoiceCallPhase.Outgoing,
                callId = callId,
                roomId = message.optString("roomId").ifBlank { old.roomId },
                // В групповом звонке собеседника нет: подпись даёт название группы.
                peerId = if (isGroup) null else message.optString("peerId"),
                peerNick = if (isGroup) "" else message.optString("peerNick"),
                isGroup = isGroup,
                groupName = message.optString("groupName").ifBlank { old.groupName },
                role = "caller",
                // Из прежнего списка оставляем только себя, к нему добавляем вызываемых.
                participants = mergeParticipants(
                    old.participants.filter { it.self },
                    ringing
                )
            )
        }
        // Video started before a call id existed was not announced, since sendMediaState needs the
        // id; it goes out now.
        if (isSendingVideo()) sendMediaState()
    }

    /**
     * A call arriving while busy is rejected unless it repeats the current call id; when Idle it
     * replaces the state with a ringing Incoming call. Group participants from the server start
     * connected and a direct caller starts ringing.
     */
    private fun handleIncoming(message: JSONObject) {
        // Активный групповой звонок запоминаем, даже если мы сейчас заняты.
        if (message.optBoolean("isGroup", false)) {
            rememberActiveGroupVoice(message)
        }
        val callId = message.optString("callId").ifBlank { return }
        val currentState = _state.value
        if (currentState.phase != VoiceCallPhase.Idle) {
            if (currentState.callId != callId) {
                socket.send("call_reject") { put("callId", callId) }
            }
            return
        }
        val isGroup = message.optBoolean("isGroup", false)
        val ringing = if (isGroup) {
            participantsFrom(message.optJSONArray("participants"), connected = true)
        } else {
            val id = message.optString("peerId")
            listOf(
                VoiceCallParticipant(
                    id = id,
                    nick = message.optString("peerNick").ifBlank { "Собеседник" },
                    ringing = true,
                    connected = false
                )
            ).filter { it.id.isNotBlank() }
        }
        // Своя строка в списке участников.
        val meSelf = VoiceCallParticipant(
            id = selfId.ifBlank { "self" },
            nick = selfNick.ifBlank { "Вы" },
            self = true,
            ringing = true
        )
        _state.value = VoiceCallState(
            phase = VoiceCallPhase.Incoming,
            callId = callId,
            roomId = message.optString("roomId").ifBlank { null },
            peerId = message.optString("peerId").ifBlank { null },
            peerNick = message.optString("peerNick"),
            isGroup = isGroup,
            groupName = message.optString("groupName"),
            role = if (isGroup) "joiner" else "callee",
            // Сначала себя, затем остальных.
            participants = listOf(meSelf) + ringing
        )
        // The ring shows in the call notification too, with its accept and reject actions.
        startCallForegroundService()
    }

    /**
     * Moves to Connecting, merges the accepted peers, starts local media and creates sessions: in
     * a group one per accepted peer, each making an offer, and in 1:1 only the caller offers. A
     * group accept listing no peers goes Active here, since no connection callback would set it.
     */
    private fun handleAccepted(message: JSONObject) {
        if (!isCurrentCall(message)) return
        // isGroup and role fall back to the current state when the message omits them.
        val isGroup = message.optBoolean("isGroup", _state.value.isGroup)
        val acceptedFrom = if (isGroup) {
            participantsFrom(message.optJSONArray("peers"), connected = false)
        } else {
            listOfNotNull(
                message.optString("peerId").takeIf { it.isNotBlank() }?.let { id ->
                    VoiceCallParticipant(id, message.optString("peerNick").ifBlank { participantNick(id) })
                }
            )
        }
        _state.update { old ->
            old.copy(
                phase = VoiceCallPhase.Connecting,
                callId = message.optString("callId").ifBlank { old.callId },
                roomId = message.optString("roomId").ifBlank { old.roomId },
                peerId = if (isGroup) old.peerId else message.optString("peerId").ifBlank { old.peerId },
                peerNick = if (isGroup) old.peerNick else message.optString("peerNick").ifBlank { old.peerNick },
                isGroup = isGroup,
                role = message.optString("role").ifBlank { old.role },
                participants = mergeParticipants(old.participants, acceptedFrom)
                    .map {
                        when {
                            // Себя помечаем подключённым.
                            it.self -> it.copy(ringing = false, connected = true)
                            // Принявшие звонок больше не дозваниваются.
                            acceptedFrom.any { a -> sameUser(a.id, it.id) } -> it.copy(ringing = false)
                            else -> it
                        }
                    }
            )
        }

        if (isSendingVideo()) sendMediaState()
        // Local media starts after the state update, so a microphone failure resets from
        // Connecting.
        if (!ensureLocalMedia()) {
            resetCall("Не удалось включить микрофон")
            return
        }
        startCallForegroundService()

        val updated = _state.value
        if (updated.isGroup) {
            acceptedFrom.forEach { peer -> createSession(peer.id, peer.nick, true) }
            if (acceptedFrom.isEmpty()) markCallActive()
        } else {
            val peerId = updated.peerId ?: return

            // Only a caller creates the 1:1 offer; any other role waits for the peer's.
            val iAmOfferer = updated.role == "caller"
            createSession(peerId, updated.peerNick, makeOffer = iAmOfferer)
        }
        // armConnectWatch returns early for group calls.
        armConnectWatch()
    }

    /** Следит за установкой соединения 1:1 и при задержке повторно запрашивает offer. */
    private fun armConnectWatch() {
        // Restarts the watch for the current 1:1 call: after 2.5 s without a connection the caller
        // re-offers or the other side asks for an offer, and 7.5 s later an ICE-restart offer or
        // another request follows together with an error hint.
        connectWatchJob?.cancel()
        connectWatchJob = null
        val state = _state.value
        // Только для звонков 1:1.
        if (state.isGroup) return
        val callId = state.callId?.takeIf { it.isNotBlank() } ?: return
        if (state.phase == VoiceCallPhase.Idle) return
        connectWatchJob = scope.launch {
            delay(2500)
            val s1 = _state.value
            // Each step re-checks the call id and phase, so a watch left from an ended or changed
            // call does nothing.
            if (s1.callId != callId ||
                s1.phase !in setOf(VoiceCallPhase.Connecting, VoiceCallPhase.Outgoing)
            ) return@launch
            val peerId = s1.peerId ?: return@launch
            val session = sessions[peerId] ?: return@launch
            if (session.connected) return@launch
            if (s1.role == "caller") createOffer(session)
            else socket.send("call_request_offer") { put("callId", callId) }
            // Если соединения всё ещё нет — повтор с ICE restart.
            delay(7_500)
            val s2 = _state.value
            val before2 = sessions[peerId] ?: return@launch
            if (s2.callId != callId || s2.phase == VoiceCallPhase.Idle || before2.connected) return@launch
            if (s2.role == "caller") createOffer(before2, iceRestart = true)
            else socket.send("call_request_offer") { put("callId", callId) }
            // This only sets the message; the call keeps running.
            reportCallError("Соединение долгое — проверяем сеть…")
        }
    }

    /** Запускает восстановление соединения с участником, заменяя прежнюю попытку. */
    internal fun schedulePeerRecovery(peerId: String, initialDelayMs: Long) {
        // Ignored for a connected session or an Idle call. The job is stored on the session so
        // markPeerConnected, closeSession and resetCall can cancel it.
        val session = sessions[peerId] ?: return
        if (session.connected || _state.value.phase == VoiceCallPhase.Idle) return
        session.recoveryJob?.cancel()
        session.recoveryJob = scope.launch { runPeerRecovery(initialDelayMs, peerId, session) }
    }

    /**
     * Group only: the newcomer gets a row and Outgoing becomes Connecting. While we are still
     * ringing no session is made; otherwise a session is created without an offer of our own, and
     * our media state is sent.
     */
    private fun handlePeerJoined(message: JSONObject) {
        val currentState = _state.value
        if (!currentState.isGroup || !isCurrentCall(message)) return
        val peerId = message.optString("peerId").ifBlank { return }
        if (sameUser(peerId, selfId)) return
        val peerNick = message.optString("peerNick").ifBlank { participantNick(peerId) }
        _state.update { old ->
            old.copy(
                phase = if (old.phase == VoiceCallPhase.Outgoing) VoiceCallPhase.Connecting else old.phase,
                participants = upsertParticipant(
                    old.participants,
                    VoiceCallParticipant(id = peerId, nick = peerNick)
                )
            )
        }
        if (currentState.phase == VoiceCallPhase.Incoming) return
        createSession(peerId, peerNick, makeOffer = false)
        sendMediaState()
    }

    /**
     * In 1:1 any leave or decline ends the call; in a group the row is removed first and the
     * session closed about 280 ms later.
     */
    private fun handlePeerLeft(obj: JSONObject) {
        if (!isCurrentCall(obj)) return
        val peerId = obj.optString("peerId")
        if (peerId.isBlank()) return
        if (!_state.value.isGroup) { resetCall(); return }
        _state.update { state -> state.copy(participants = state.participants.filterNot { sameUser(it.id, peerId) }) }
        // Сессию закрываем с небольшой паузой, уже после обновления списка участников.
        scope.launch {
            yield()
            delay(280)
            closeSession(peerId)
        }
    }

    /**
     * Group rosters only. The active-call map is updated for each one; the call state changes only
     * when it is not Idle, its call id is null or equal, and self is listed as active or the phase
     * is Incoming or Prompt. Self keeps its row, connected only when listed, and the others are
     * rebuilt from the active and ringing lists.
     */
    private fun handleRoster(obj: JSONObject) {
        if (!obj.optBoolean("isGroup", false)) return
        rememberActiveGroupVoice(obj)
        val callId = obj.optString("callId")
        val current = _state.value
        if (current.phase == VoiceCallPhase.Idle) return
        // A roster for a different call is ignored, and a state with no call id yet takes the
        // roster's id.
        if (current.callId != null && current.callId != callId) return

        val activeParticipants = participantsFrom(obj.optJSONArray("participants"), connected = true)
        val ringingParticipants = participantsFrom(obj.optJSONArray("ringingPeers"), ringing = true)
        val selfStillInRoom = activeParticipants.any { sameUser(it.id, selfId) }
        val selfStillInAttempt = current.phase in setOf(VoiceCallPhase.Incoming, VoiceCallPhase.Prompt)
        if (!selfStillInRoom && !selfStillInAttempt) return

        _state.update { state ->
            val selfParticipant = state.participants.firstOrNull { it.self } ?: VoiceCallParticipant(
                id = selfId.ifBlank { "self" },
                nick = selfNick.ifBlank { "Вы" },
                self = true,
            )
            state.copy(
                callId = callId.ifBlank { state.callId },
                roomId = obj.optString("roomId").takeIf { it.isNotBlank() } ?: state.roomId,
                groupName = obj.optString("groupName").takeIf { it.isNotBlank() } ?: state.groupName,
                participants = mergeParticipants(
                    old = listOf(selfParticipant.copy(ringing = !selfStillInRoom, connected = selfStillInRoom)),
                    fresh = activeParticipants.filterNot { sameUser(it.id, selfId) } +
                        ringingParticipants.filterNot { sameUser(it.id, selfId) },
                ),
            )
        }
    }

    /**
     * Removes every non-self participant the server no longer lists as active, which drops peers
     * whose ring expired.
     */
    private fun handleRingExpired(obj: JSONObject) {
        if (obj.optBoolean("isGroup", false)) rememberActiveGroupVoice(obj)
        if (!isCurrentCall(obj)) return
        val activeIds = participantsFrom(obj.optJSONArray("participants"), connected = true)
            .map { canonical(it.id) }
            .toSet()
        _state.update { state ->
            state.copy(participants = state.participants.filter { it.self || activeIds.contains(canonical(it.id)) })
        }
    }

    /**
     * call_already_active and already_in_call in a group context turn the attempt into a join of
     * the existing call by sending call_accept. Other listed codes reset the call with a message,
     * unknown codes are ignored, and so is call_not_found while the signaling-loss timer runs.
     */
    private fun handleServerError(obj: JSONObject) {
        val code = obj.optString("error")
        if (code == "call_already_active" || code == "already_in_call") {
            parseActiveGroupVoice(obj)?.let { parsed ->
                _activeGroupVoices.update { map -> map + (parsed.roomId to parsed) }
            }
            val callId = obj.optString("callId").trim()
            val current = _state.value
            // Прямой звонок без групповой комнаты не переводим в подключение к идущему звонку.
            if (callId.isNotBlank() &&
                current.phase in setOf(VoiceCallPhase.Outgoing, VoiceCallPhase.Connecting, VoiceCallPhase.Prompt, VoiceCallPhase.Idle) &&
                (current.isGroup || obj.optBoolean("isGroup") || !current.roomId.isNullOrBlank())
            ) {
                // Local media is not started here; handleAccepted starts it when call_accepted
                // arrives.
                pendingJoinCallId = callId
                _state.update { state ->
                    state.copy(
                        phase = VoiceCallPhase.Connecting,
                        role = "joiner",
                        callId = callId,
                        roomId = obj.optString("roomId").takeIf { it.isNotBlank() } ?: state.roomId,
                        isGroup = true,
                        groupName = obj.optString("groupName").takeIf { it.isNotBlank() } ?: state.groupName,
                        error = null,
                    )
                }
                socket.send("call_accept") { put("callId", callId) }
                return
            }
            // Idle with no call id means the error concerns no attempt of ours, so nothing more
            // happens.
            if (current.phase == VoiceCallPhase.Idle && callId.isBlank()) return
        }
        if (_state.value.phase == VoiceCallPhase.Idle) return
        // While the 35 s signaling-loss timer runs, call_not_found does not end the call; the
        // timer decides.
        if (code == "call_not_found" && signalingLostJob?.isActive == true) return
        val message = when (code) {
            "peer_offline" -> "Собеседник не в сети"
            "peer_busy" -> "Собеседник уже разговаривает"
            "friends_only" -> "Звонить можно только друзьям"
            "already_in_call" -> "Вы уже участвуете в звонке"
            "call_not_found" -> "Звонок уже завершён"
            "call_already_active" -> "В группе уже идёт звонок"
            else -> return
        }
        resetCall(message)
    }

    /**
     * Marks the peer up, clears its recovery, re-applies sender limits, stops the 1:1 connect
     * watch and moves the call to Active. connectedAt is set only the first time, so it keeps the
     * moment of the first connection.
     */
    private fun markPeerConnected(peerId: String) {
        // A reset call keeps its connections for a while; a late connect must not bring it back.
        if (_state.value.phase == VoiceCallPhase.Idle) return
        val session = sessions[peerId]
        if (session != null) {
            session.connected = true
            // Фиксируем факт того, что этот peer-link поднимался хоть раз.
            session.everConnected = true
            session.recoveryAttempts = 0
            session.recoveryJob?.cancel()
            session.recoveryJob = null
            // Пир поднялся — применяем битрейт голосового отправителя.
            applyVoiceSenderBitrate(session)
        }
        if (_state.value.isGroup) Unit
        else {
            connectWatchJob?.cancel()
            connectWatchJob = null
        }
        _state.update { state ->
            val connectedAt = state.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            state.copy(
                phase = VoiceCallPhase.Active,
                connectedAt = connectedAt,
                participants = state.participants.map { participant ->
                    if (sameUser(participant.id, peerId)) {
                        participant.copy(ringing = false, connected = true)
                    } else {
                        participant
                    }
                },
            )
        }
    }

    /**
     * Only the flag and the participant row change; the observer callbacks schedule recovery where
     * needed.
     */
    private fun markPeerDisconnected(peerId: String) {
        sessions[peerId]?.connected = false
        _state.update { state ->
            state.copy(
                participants = state.participants.map { participant ->
                    if (sameUser(participant.id, peerId)) {
                        // Сбрасываем connected и два следующих за ним флага участника.
                        participant.copy(participant.id, participant.nick, participant.self, participant.ringing, false, false, false)
                    } else {
                        participant
                    }
                },
            )
        }
    }

    /**
     * Keeps an earlier connectedAt, as markPeerConnected does.
     */
    private fun markCallActive() {
        _state.update { state ->
            val connectedAt = state.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            state.copy(phase = VoiceCallPhase.Active, connectedAt = connectedAt)
        }
    }

    /**
     * Receiving remote audio counts as connected; the deafen and output-volume preferences apply
     * to the new track.
     */
    private fun attachRemoteTrack(peerId: String, session: PeerSession, receivedTrack: AudioTrack) {
        session.remoteTrack = receivedTrack
        receivedTrack.setEnabled(!prefs.voiceDeafen)
        receivedTrack.setVolume(prefs.voiceOutVolume.toDouble())
        markPeerConnected(peerId)
    }

    /**
     * Оценка видеотрека пира: завершённый трек — -1, иначе вес по направлению
     * его трансивера плюс 1, если трек включён.
     */
    private fun videoReceiverScore(session: PeerSession, track: VideoTrack): Int {
        // Example: an enabled track on a SEND_RECV transceiver scores 20 + 1 = 21, a disabled one
        // on RECV_ONLY scores 5, and a track with no matching transceiver scores 1 or 2.
        if (track.state() == MediaStreamTrack.State.ENDED) return -1
        val transceiver = session.pc.transceivers.firstOrNull { it.receiver.track() == track }
        val live = when (transceiver?.currentDirection) {
            RtpTransceiver.RtpTransceiverDirection.SEND_RECV, RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> 20
            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> 5
            else -> 1
        }
        return live + if (track.enabled()) 1 else 0
    }

    /**
     * A new track replaces the current one unless the current one is still live and scores higher,
     * so ties go to the new track. Attaching bumps the participant's videoRevision and marks the
     * peer connected.
     */
    private fun attachRemoteVideoTrack(peerId: String, session: PeerSession, track: VideoTrack) {
        if (session.remoteVideoTrack === track) return
        val currentTrack = session.remoteVideoTrack
        if (currentTrack != null && currentTrack.state() != MediaStreamTrack.State.ENDED) {
            val currentScore = videoReceiverScore(session, currentTrack)
            val nextScore = videoReceiverScore(session, track)
            if (nextScore < currentScore) {
                Log.i(
                    "AuraCallVideo",
                    "skip weaker video peer=${participantNick(peerId)} id=${track.id()} score=$nextScore vs $currentScore",
                )
                return
            }
        }

        session.remoteVideoTrack = track
        runCatching { track.setEnabled(true) }
        Log.i("AuraCallVideo", "attach remote video peer=${participantNick(peerId)} id=${track.id()}")
        val peerKey = canonical(peerId)
        // Without a media-state report yet, the peer's camera is assumed on.
        val cameraOn = remoteCameraStates[peerKey] ?: true
        _state.update { st ->
            st.copy(
                participants = st.participants.map { participant ->
                    if (sameUser(participant.id, peerId)) {
                        participant.copy(
                            videoActive = cameraOn,
                            videoRevision = participant.videoRevision + 1,
                        )
                    } else {
                        participant
                    }
                },
            )
        }
        markPeerConnected(peerId)
    }

    /**
     * Skipped if the session was closed or replaced during the 80 ms wait.
     */
    private fun scheduleRemoteVideoHarvest(session: PeerSession) {
        scope.launch {
            delay(80)
            if (findSession(session.peerId) !== session) return@launch
            harvestRemoteVideoTracks(session)
        }
    }

    /**
     * Any exception, for example from a connection closed meanwhile, is swallowed by runCatching;
     * with no live video receiver nothing changes.
     */
    internal fun harvestRemoteVideoTracks(session: PeerSession) {
        runCatching {
            // Only the live video receiver with the highest score gets attached.
            val best = session.pc.transceivers
                .mapNotNull { transceiver ->
                    if (transceiver.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) return@mapNotNull null
                    val track = transceiver.receiver.track() as? VideoTrack
                    if (track != null && track.state() != MediaStreamTrack.State.ENDED) {
                        track to videoReceiverScore(session, track)
                    } else {
                        null
                    }
                }
                .maxByOrNull { it.second }
                ?.first
            if (best != null) {
                attachRemoteVideoTrack(session.peerId, session, best)
            }
        }
    }

    /**
     * Exact key first, then a match after trimming both ids, so whitespace differences between id
     * forms still find the session.
     */
    private fun findSession(peerId: String): PeerSession? {
        if (peerId.isBlank()) return null
        sessions[peerId]?.let { return it }
        return sessions.values.firstOrNull { sameUser(it.peerId, peerId) }
    }

    /**
     * Asks the peer to resend video when none has arrived: in STABLE a caller re-offers and others
     * send call_request_offer, unless we send video ourselves, in which case nothing more happens.
     * 800 ms later it retries once if video is still missing and the camera still reported on,
     * then harvests again after 1.2 s.
     */
    private fun requestRemoteVideo(peerId: String, session: PeerSession?) {
        val snap = _state.value
        val cid = snap.callId ?: return
        val peerSession = session ?: findSession(peerId) ?: return
        harvestRemoteVideoTracks(peerSession)
        // Stops once stats have shown incoming frames for this peer.
        if (incomingVideoSeen[canonical(peerId)] == true) return

        val signalingState = peerSession.pc.signalingState()
        Log.i(
            "AuraCallVideo",
            "requestRemoteVideo peer=${peerSession.nick} state=$signalingState hasTrack=${peerSession.remoteVideoTrack != null}",
        )
        when (signalingState) {
            PeerConnection.SignalingState.STABLE -> {
                // While we send video, no offer or request is made from STABLE, in line with the
                // createOffer guard for connected sessions.
                if (isSendingVideo()) {
                    Log.i("AuraCallVideo", "skip requestRemoteVideo cameraOn peer=${peerSession.nick}")
                    return
                }
                if (snap.role == "caller") {
                    createOffer(peerSession)
                } else {
                    socket.send("call_request_offer") {
                        put("callId", cid)
                        if (snap.isGroup) put("toUserId", peerId)
                    }
                }
            }
            // With our offer pending the delayed retry is still scheduled; with a remote offer or
            // a provisional answer in progress nothing is retried.
            PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> Unit
            PeerConnection.SignalingState.HAVE_REMOTE_OFFER,
            PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER,
            PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER,
            -> return
            else -> Unit
        }

        // Retry once if no incoming video has shown up yet, then harvest again.
        scope.launch {
            delay(800)
            val refreshed = findSession(peerId) ?: return@launch
            harvestRemoteVideoTracks(refreshed)
            if (incomingVideoSeen[canonical(peerId)] == true) return@launch
            if (_state.value.phase == VoiceCallPhase.Idle) return@launch
            if (remoteCameraStates[canonical(peerId)] != true) return@launch

            if (refreshed.pc.signalingState() == PeerConnection.SignalingState.STABLE && !isSendingVideo()) {
                if (_state.value.role == "caller") {
                    createOffer(refreshed)
                } else {
                    socket.send("call_request_offer") {
                        put("callId", cid)
                        if (_state.value.isGroup) put("toUserId", peerId)
                    }
                }
            }
            delay(1200)
            val afterRetry = findSession(peerId) ?: return@launch
            harvestRemoteVideoTracks(afterRetry)
        }
    }

    /**
     * One polling loop per call: every 160 ms, or 320 ms while sending video, each session is
     * asked for stats, and speaking flags are recomputed from the windows set by earlier
     * callbacks, since getStats answers asynchronously. The loop ends when the call goes Idle or
     * the job is cancelled.
     */
    private fun startSpeakingMonitor() {
        if (speakingJob?.isActive == true) return
        speakingJob = scope.launch {
            while (isActive && _state.value.phase != VoiceCallPhase.Idle) {
                val now = System.currentTimeMillis()
                for (session in sessions.values.toList()) {
                    // Iterates over a copy and skips sessions removed meanwhile.
                    if (_state.value.phase == VoiceCallPhase.Idle || !sessions.containsKey(session.peerId)) continue
                    val peerId = session.peerId
                    runCatching {
                        session.pc.getStats(RTCStatsCollectorCallback { report ->
                            if (_state.value.phase == VoiceCallPhase.Idle || !sessions.containsKey(peerId)) {
                                return@RTCStatsCollectorCallback
                            }
                            // now is the poll time rather than the callback time, so windows are
                            // measured from when stats were requested.
                            runCatching { inspectStats(peerId, report.statsMap.values, now) }
                        })
                    }
                }
                if (_state.value.phase != VoiceCallPhase.Idle) {
                    applySpeakingState(now)
                }
                delay(if (isSendingVideo()) 320 else 160)
            }
        }
    }

    /**
     * Reads one peer's stats: inbound video marks video as seen and logs throttled stats; an audio
     * level above the threshold extends the peer's speaking window by 360 ms, and the local media
     * source extends self's by 320 ms while unmuted. Without audioLevel, the level is derived from
     * energy deltas.
     */
    private fun inspectStats(accountId: String, stats: Collection<RTCStats>, now: Long) {
        val nick = participantNick(accountId)
        // Starts true when any peer logged a resolution line in the last 2 s, limiting resolution
        // logging to one line across all peers.
        var logged = now - lastVideoLogAt < 2000L
        for (entry in stats) {
            val d = entry.members
            val kind = (d["kind"] ?: d["mediaType"])?.toString()
            if (kind == "video" && entry.type == "inbound-rtp") {
                val frames = (d["framesReceived"] as? Number)?.toLong()
                    ?: (d["framesDecoded"] as? Number)?.toLong() ?: 0L
                if (frames > 0L || d["frameWidth"] != null) {
                    incomingVideoSeen[canonical(accountId)] = true
                }
                val lastLog = lastVideoStatsLogByPeer[accountId] ?: 0L
                if (now - lastLog >= 1500) {
                    lastVideoStatsLogByPeer[accountId] = now
                    Log.i(
                        "AuraCallVideo",
                        "inbound video stats peer=$nick bytes=${d["bytesReceived"]} frames=${d["framesReceived"]} decoded=${d["framesDecoded"]} ${d["frameWidth"]}x${d["frameHeight"]} fps=${d["framesPerSecond"]}",
                    )
                }
            }
            if (kind == "video" && !logged && (entry.type == "inbound-rtp" || entry.type == "outbound-rtp")) {
                val w = d["frameWidth"]
                val h = d["frameHeight"]
                val fps = d["framesPerSecond"]
                if (w != null || fps != null) {
                    lastVideoLogAt = now
                    logged = true
                    val dir = if (entry.type == "outbound-rtp") "send" else "recv"
                    Log.i("AuraCallVideo", "$dir peer=$nick $w x $h fps=$fps")
                }
            }
            // Entries without a kind still reach the audio checks below.
            if (kind != null && kind != "audio") continue
            when (entry.type) {
                "inbound-rtp" -> {
                    // audioLevel is on WebRTC's 0..1 scale; remote speech needs more than 0.025
                    // and local speech more than 0.03.
                    val level = asDouble(d["audioLevel"]) ?: energyLevel(accountId, d, now)
                    if (level != null && level > 0.025) {
                        speakingUntil[accountId] = now + 360
                    }
                }
                "media-source", "audio-source" -> {
                    if (!_state.value.muted && selfId.isNotBlank()) {
                        val level = asDouble(d["audioLevel"])
                        if (level != null && level > 0.03) {
                            speakingUntil[selfId] = now + 320
                        }
                    }
                }
            }
        }
    }

    /**
     * Derives a level from the change in cumulative energy over the change in sample duration
     * since the previous report, and the first sample only primes the map. Example: energy 0.50 to
     * 0.52 while duration goes 10 to 11 s gives sqrt(0.02 / 1) ≈ 0.141, above the 0.025 threshold.
     */
    private fun energyLevel(accountId: String, d: Map<String, Any?>, now: Long): Double? {
        val energy = asDouble(d["totalAudioEnergy"]) ?: return null
        val duration = asDouble(d["totalSamplesDuration"]) ?: return null
        val previous = energyByPeer.put(accountId, EnergySample(energy, duration, now)) ?: return null
        val deltaDuration = duration - previous.duration
        val deltaEnergy = energy - previous.energy
        // A counter reset or a stalled duration gives no reading rather than a meaningless one.
        if (deltaDuration <= 0.0 || deltaEnergy < 0.0) return null
        return sqrt(deltaEnergy / deltaDuration)
    }

    /**
     * A participant speaks while its window is open, unless it is still ringing or it is self
     * while muted; state is replaced only when some flag actually changed, so no extra emission
     * happens.
     */
    private fun applySpeakingState(now: Long) {
        _state.update { state ->
            val participants = state.participants.map { participant ->
                val speaking = !participant.ringing && !(participant.self && state.muted) &&
                    now < (speakingUntil[participant.id] ?: 0L)
                if (participant.speaking == speaking) participant else participant.copy(speaking = speaking)
            }
            if (participants == state.participants) state else state.copy(participants = participants)
        }
    }

    /**
     * The session is removed first so callbacks checking sessions stop acting on it; then recovery
     * is cancelled, the connection closed and disposed, and the peer's speaking, energy, camera
     * and video-seen entries forgotten.
     */
    private fun closeSession(accountId: String) {
        val session = sessions.remove(accountId) ?: return
        session.recoveryJob?.cancel()
        session.recoveryJob = null
        // Failures are ignored because the connection is discarded right after.
        runCatching { session.localVideoSender?.let { session.pc.removeTrack(it) } }
        runCatching { session.pc.close() }
        runCatching { session.pc.dispose() }
        session.localVideoSender = null
        session.remoteTrack = null
        session.remoteVideoTrack = null
        speakingUntil.remove(accountId)
        energyByPeer.remove(accountId)
        remoteCameraStates.remove(canonical(accountId))
        incomingVideoSeen.remove(canonical(accountId))
        lastVideoStatsLogByPeer.remove(accountId)
    }

    /**
     * A failure to start the service only reports an error; the call continues.
     */
    private fun startCallForegroundService() {
        runCatching { CallForegroundService.start(appContext) }
            .onFailure { reportCallError("Фоновый режим звонка недоступен") }
    }

    /**
     * A socket drop ends a ringing incoming call at once, while a live call gets 35 s for the
     * socket to reopen before it ends with an error. Only one timer runs at a time, and any
     * message for the current call cancels it.
     */
    private fun noteSignalingLost() {
        val phase = _state.value.phase
        if (phase == VoiceCallPhase.Idle || phase == VoiceCallPhase.Prompt) return
        if (phase == VoiceCallPhase.Incoming) {
            resetCall()
            return
        }
        if (signalingLostJob?.isActive == true) return
        signalingLostJob = scope.launch {
            delay(35_000L)
            if (_state.value.phase == VoiceCallPhase.Idle) return@launch
            if (socket.isOpen) return@launch
            resetCall("Звонок завершён: соединение потеряно")
        }
    }

    private fun noteSignalingRestored() {
        signalingLostJob?.cancel()
        signalingLostJob = null
    }

    /**
     * Moves state to Idle at once, with an optional error, and cancels every timer and recovery
     * job, but keeps media for about 450 ms before teardownMediaPipeline runs. stoppingScreen
     * stays set until that teardown, so projection callbacks cannot start another stop.
     */
    internal fun resetCall(error: String? = null) {
        connectWatchJob?.cancel()
        connectWatchJob = null
        signalingLostJob?.cancel()
        signalingLostJob = null
        speakingJob?.cancel()
        speakingJob = null
        mediaTeardownJob?.cancel()
        sessions.values.forEach { it.recoveryJob?.cancel(); it.recoveryJob = null }
        pendingTarget = null
        pendingJoinCallId = null
        permissionAction = null
        screenShareGeneration.incrementAndGet()
        stoppingScreen.set(true)
        CallForegroundService.stop(appContext)
        // A new default state replaces the old one, keeping only the given error.
        _state.value = VoiceCallState(error = error)
        mediaTeardownJob = scope.launch {
            yield()
            delay(450L)
            runCatching { teardownMediaPipeline() }
        }
    }

    /**
     * Releases sessions first, then local audio, the video pipeline and placeholder, the audio
     * route, the per-peer maps and the network watch.
     */
    private fun teardownMediaPipeline() {
        // Keys are copied first because closeSession removes entries while the loop runs.
        sessions.keys.toList().forEach { closeSession(it) }
        sessions.clear()
        runCatching { localTrack?.setEnabled(false) }
        runCatching { localTrack?.dispose() }
        localTrack = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        releaseVideoPipeline()
        releasePlaceholderVideo()
        restoreAudioRoute()
        speakingUntil.clear()
        energyByPeer.clear()
        remoteCameraStates.clear()
        incomingVideoSeen.clear()
        lastVideoStatsLogByPeer.clear()
        stopNetworkWatch()
        stoppingScreen.set(false)
    }

    /**
     * Runs a pending teardown now instead of after its delay, and skips the work when no media
     * object exists.
     */
    private fun flushPendingMediaTeardown() {
        mediaTeardownJob?.cancel()
        mediaTeardownJob = null
        if (sessions.isEmpty() && localTrack == null && audioSource == null &&
            localVideoTrack == null && placeholderVideoTrack == null && videoCapturer == null
        ) return
        runCatching { teardownMediaPipeline() }
    }

    internal fun reportCallError(message: String) {
        _state.update { it.copy(error = message) }
    }

    /**
     * Idle and Prompt accept nothing. A message matches when either side has no call id or the ids
     * are equal, so a message without callId always passes during a call.
     */
    private fun isCurrentCall(message: JSONObject): Boolean {
        val current = _state.value
        if (current.phase == VoiceCallPhase.Idle || current.phase == VoiceCallPhase.Prompt) return false
        val callId = message.optString("callId")
        val currentCallId = current.callId
        return callId.isBlank() || currentCallId.isNullOrBlank() || callId == currentCallId
    }

    /**
     * Unknown ids and blank nicks fall back to a generic name.
     */
    private fun participantNick(id: String): String =
        _state.value.participants.firstOrNull { sameUser(it.id, id) }?.nick
            ?.takeIf { it.isNotBlank() } ?: "Собеседник"

    /**
     * A missing isGroup counts as a group. An entry needs a room id, a call id and at least one
     * participant.
     */
    private fun parseActiveGroupVoice(msg: JSONObject): ActiveGroupVoice? {
        if (!msg.optBoolean("isGroup", true)) return null
        val roomId = msg.optString("roomId").trim()
        val callId = msg.optString("callId").trim()
        val participants = participantsFrom(msg.optJSONArray("participants"), connected = true)
        if (roomId.isBlank() || callId.isBlank() || participants.isEmpty()) return null
        return ActiveGroupVoice(
            callId = callId,
            roomId = roomId,
            groupName = msg.optString("groupName").ifBlank { "Группа" },
            participants = participants,
        )
    }

    /**
     * A message that no longer describes a live group call, for example one with an empty
     * participant list, clears the matching entry instead.
     */
    private fun rememberActiveGroupVoice(msg: JSONObject) {
        val voice = parseActiveGroupVoice(msg)
        if (voice == null) {
            val roomId = msg.optString("roomId").trim().takeIf { it.isNotBlank() }
            val callId = msg.optString("callId").trim().takeIf { it.isNotBlank() }
            clearActiveGroupVoice(roomId, callId)
            return
        }
        _activeGroupVoices.update { it + (voice.roomId to voice) }
    }

    /**
     * With neither id the whole map is cleared; with a room id only that room's entry goes, and
     * only if its call id matches when one is given; with just a call id every entry for that call
     * goes.
     */
    private fun clearActiveGroupVoice(roomId: String?, callId: String?) {
        val cleanRoomId = roomId?.takeIf { it.isNotBlank() }
        val cleanCallId = callId?.takeIf { it.isNotBlank() }
        _activeGroupVoices.update { current ->
            when {
                cleanRoomId == null && cleanCallId == null -> emptyMap()
                cleanRoomId != null -> {
                    val existing = current[cleanRoomId]
                    if (existing == null || (cleanCallId != null && existing.callId != cleanCallId)) {
                        current
                    } else {
                        current - cleanRoomId
                    }
                }
                else -> current.filterValues { it.callId != cleanCallId }
            }
        }
    }

    /**
     * Accepts objects with id and nick or bare id strings, skips blank ids and other value types,
     * marks self by id, and gives every row the same ringing and connected flags.
     */
    private fun participantsFrom(
        array: JSONArray?,
        ringing: Boolean = false,
        connected: Boolean = false,
    ): List<VoiceCallParticipant> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val value = array.opt(i)
                val id: String
                val nick: String
                when (value) {
                    is JSONObject -> {
                        id = value.optString("id")
                        nick = value.optString("nick")
                    }
                    is String -> {
                        id = value
                        nick = ""
                    }
                    else -> continue
                }
                if (id.isBlank()) continue
                add(
                    VoiceCallParticipant(
                        id = id,
                        nick = nick.ifBlank { "Участник" },
                        self = sameUser(id, selfId),
                        ringing = ringing,
                        connected = connected,
                    )
                )
            }
        }
    }

    /**
     * Merges by canonical id in first-seen order: old rows come first, and a fresh row replaces
     * its old one while keeping the old nick when blank, ORing self and connected, and keeping the
     * old speaking and video fields. ringing comes from the fresh row.
     */
    private fun mergeParticipants(
        old: List<VoiceCallParticipant>,
        fresh: List<VoiceCallParticipant>,
    ): List<VoiceCallParticipant> {
        val merged = linkedMapOf<String, VoiceCallParticipant>()
        old.forEach { merged[canonical(it.id)] = it }
        fresh.forEach { incoming ->
            val key = canonical(incoming.id)
            val previous = merged[key]
            merged[key] = if (previous == null) {
                incoming
            } else {
                incoming.copy(
                    nick = incoming.nick.ifBlank { previous.nick },
                    self = incoming.self || previous.self,
                    connected = incoming.connected || previous.connected,
                    speaking = previous.speaking,
                    videoActive = previous.videoActive,
                    screenSharing = previous.screenSharing,
                    videoRevision = previous.videoRevision,
                )
            }
        }
        return merged.values.toList()
    }

    /**
     * Unlike mergeParticipants, every flag is ORed and the larger videoRevision wins; a new id is
     * appended at the end.
     */
    private fun upsertParticipant(
        participants: List<VoiceCallParticipant>,
        item: VoiceCallParticipant,
    ): List<VoiceCallParticipant> {
        val index = participants.indexOfFirst { sameUser(it.id, item.id) }
        if (index < 0) return participants + item
        val old = participants[index]
        val merged = item.copy(
            nick = item.nick.ifBlank { old.nick },
            self = item.self || old.self,
            connected = item.connected || old.connected,
            speaking = item.speaking || old.speaking,
            videoActive = item.videoActive || old.videoActive,
            screenSharing = item.screenSharing || old.screenSharing,
            videoRevision = maxOf(item.videoRevision, old.videoRevision),
        )
        return participants.toMutableList().apply { set(index, merged) }
    }

    /**
     * Camera profile from device class, network cost, group mode and the count of participants
     * with video. Example: a group of 3 with video on a Normal device over a metered mobile
     * network gives 1280x720 capture at 30 fps, scaleDown 720/540 ≈ 1.33, max 1.2 Mb/s and start
     * 800 kb/s.
     */
    private fun currentVideoSendProfile(): VideoSendProfile {
        val deviceClass = deviceClass()
        val lowCostNetwork = isLowCostNetwork()
        val isGroup = _state.value.isGroup
        // Self counts as one while sending, even before its own row shows videoActive.
        val people = _state.value.participants
            .count { participant -> participant.videoActive }
            .let { if (isSendingVideo()) it.coerceAtLeast(1) else it }
        val width = if (deviceClass == DeviceClass.Weak && isGroup) 640 else 1280
        val maxHeight = when {
            deviceClass == DeviceClass.Weak && isGroup -> 360
            else -> 720
        }
        // Target height only sets scaleDown: groups of 5 or more with video aim at 360, groups of
        // 3 or 4 at 540, everyone else at the device maximum.
        val targetHeight = when {
            isGroup && people >= 5 -> 360
            isGroup && people >= 3 -> 540
            !isGroup && !lowCostNetwork -> minOf(maxHeight, 720)
            else -> maxHeight
        }.coerceAtMost(maxHeight)
        val maxFps = if (isGroup && people >= 5) 24 else 30

        // Group calls get lower caps than 1:1 and a Weak device in a group the lowest, while a
        // low-cost network raises the cap.
        val baseRate = when {
            isGroup && deviceClass == DeviceClass.Weak -> 800_000
            isGroup && lowCostNetwork -> 2_000_000
            isGroup -> 1_200_000
            lowCostNetwork -> 2_500_000
            else -> 2_000_000
        }
        val participantScaledRate = when {
            isGroup && people >= 5 -> minOf(baseRate, 800_000)
            isGroup && people >= 3 -> minOf(baseRate, 1_200_000)
            else -> baseRate
        }
        // Capture height is always maxHeight; the encoder divides it by scaleDown instead of the
        // camera changing resolution.
        return VideoSendProfile(
            captureW = width,
            captureH = maxHeight,
            fps = maxFps,
            minBps = 350_000,
            startBps = if (!isGroup && lowCostNetwork) {
                minOf(1_200_000, participantScaledRate)
            } else {
                minOf(800_000, participantScaledRate)
            },
            maxBps = participantScaledRate,
            scaleDown = (maxHeight.toDouble() / targetHeight).coerceAtLeast(1.0),
        )
    }

    /**
     * The display is scaled down to fit 1920x1080, never up, rounded down to even sizes with a
     * 640x360 floor, and the bitrate budget is split across sessions and clamped to 1.5–4 Mb/s
     * each. Example: a 1080x2400 display gives scale 0.45, so 486x1080 with width raised to 640;
     * with 2 receivers on Wi-Fi each gets 4 Mb/s.
     */
    private fun currentScreenSendProfile(): VideoSendProfile {
        val metrics = appContext.resources.displayMetrics
        val displayWidth = metrics.widthPixels.coerceAtLeast(1)
        val displayHeight = metrics.heightPixels.coerceAtLeast(1)
        val fitScale = minOf(1920f / displayWidth, minOf(1080f / displayHeight, 1f))
        val width = ((displayWidth * fitScale).toInt() and 1.inv()).coerceAtLeast(640)
        val height = ((displayHeight * fitScale).toInt() and 1.inv()).coerceAtLeast(360)
        // Each session is a receiver of the share; with none yet the whole budget goes to one.
        val receivers = sessions.size.coerceAtLeast(1)
        val lowCostNetwork = isLowCostNetwork()
        val total = if (lowCostNetwork) 8_000_000 else 4_000_000
        val perReceiver = (total / receivers).coerceIn(1_500_000, 4_000_000)
        return VideoSendProfile(
            captureW = width,
            captureH = height,
            fps = if (receivers >= 4) 24 else 30,
            minBps = minOf(300_000, perReceiver),
            startBps = minOf(1_500_000, perReceiver),
            maxBps = perReceiver,
            scaleDown = 1.0,
        )
    }

    /**
     * SDP rewriting uses this, so descriptions made during a share carry screen limits.
     */
    private fun activeVideoSendProfile(): VideoSendProfile =
        if (_state.value.screenOn) currentScreenSendProfile() else currentVideoSendProfile()

    /**
     * Memory falls back to 4096 MB if it cannot be read. Example: 8192 MB and 8 cores on Android
     * 12 or later is Strong, 4096 MB with 4 cores is Normal, and 2048 MB is Weak.
     */
    private fun deviceClass(): DeviceClass {
        val memoryMb = runCatching {
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(info)
            info.totalMem / (1024L * 1024L)
        }.getOrDefault(4096L)
        val cores = Runtime.getRuntime().availableProcessors()
        return when {
            memoryMb >= 6000 && cores >= 8 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                DeviceClass.Strong
            memoryMb >= 3000 && cores >= 4 -> DeviceClass.Normal
            else -> DeviceClass.Weak
        }
    }

    /**
     * Wi-Fi, Ethernet or any network flagged not metered counts as low-cost, which raises the
     * bitrates in both profiles; a missing service, network or capability set counts as not
     * low-cost.
     */
    private fun isLowCostNetwork(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        val wifiOrCable = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        if (wifiOrCable) return true
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Registered once when video starts and removed in teardown; the callbacks can arrive off the
     * main thread, so each posts its refresh onto the scope.
     */
    private fun ensureNetworkWatch() {
        if (networkCallback != null) return
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                scope.launch { refreshOnCapabilitiesChanged() }
            }

            override fun onLost(network: Network) {
                scope.launch { refreshOnLost() }
            }
        }
        // networkCallback is set only when registration succeeds, so a failed registration is
        // tried again the next time video starts.
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    /**
     * The field is cleared before unregistering, so a failure cannot leave a stale callback that
     * blocks later registration.
     */
    private fun stopNetworkWatch() {
        val callback = networkCallback ?: return
        networkCallback = null
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    /**
     * Two public STUN servers and one TURN relay over UDP and TCP with fixed credentials; the list
     * is built anew for each connection.
     */
    private fun iceServers(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder(
            listOf(
                "turn:203.0.113.10:3478?transport=udp",
                "turn:203.0.113.10:3478?transport=tcp",
            ),
        )
            .setUsername("aura")
            .setPassword("TURN_PASSWORD_PLACEHOLDER")
            .createIceServer(),
    )

    /**
     * Ids are compared after trimming only; case is kept.
     */
    internal fun canonical(id: String): String = id.trim()

    /**
     * Blank or null ids never match, not even each other.
     */
    private fun sameUser(a: String?, b: String?): Boolean =
        !a.isNullOrBlank() && !b.isNullOrBlank() && canonical(a) == canonical(b)

    private enum class DeviceClass { Weak, Normal, Strong }

    /**
     * Cumulative totals from a peer's last stats report, used for deltas in energyLevel.
     */
    private data class EnergySample(
        val energy: Double,
        val duration: Double,
        val at: Long
    )

    // Per-peer WebRTC connection state.
    internal data class PeerSession(
        val peerId: String,
        val nick: String,
        val pc: PeerConnection,
        val pendingIce: MutableList<IceCandidate> = ArrayList(),
        var remoteSet: Boolean = false,
        var offerInFlight: Boolean = false,
        var remoteTrack: AudioTrack? = null,
        var remoteVideoTrack: VideoTrack? = null,
        var localVideoSender: RtpSender? = null,
        var pendingRemoteSdp: String? = null,
        var connected: Boolean = false,
        var everConnected: Boolean = false,
        var recoveryAttempts: Int = 0,
        var recoveryJob: Job? = null,
        var restoreCameraAfterAnswer: Boolean = false
    )

    /**
     * Empty SdpObserver so each use overrides only the callbacks it needs.
     */
    internal open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }

    /**
     * Limits for one video source: capture size and fps for the capturer, bitrates in bits per
     * second for encodings and fmtp lines, and scaleDown as the resolution divisor for encodings.
     */
    private data class VideoSendProfile(
        val captureW: Int,
        val captureH: Int,
        val fps: Int,
        val minBps: Int,
        val startBps: Int,
        val maxBps: Int,
        val scaleDown: Double
    )

}
