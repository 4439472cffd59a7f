package ru.privelor.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import ru.privelor.app.ui.chat.AuraPlaybackGate

/**
 * Owns one call at a time and publishes it through state; the init block below keeps it reacting
 * to socket events for the life of its scope.
 */
class VoiceCallManager(context: Context, private val prefs: AuraPrefs, private val socket: AuraSocket) {

    companion object {
        /**
         * Opus target in bits per second, 128000 = 128 kbps.
         */
        private const val VOICE_OPUS_BITRATE = 128000
        /**
         * Held in the companion so the flag is shared by every instance in the process.
         */
        private val factoryInitialized = AtomicBoolean(false)
    }

    private enum class PermissionAction {
        StartOutgoing,
        AcceptIncoming,
        JoinExisting,
    }

    private val appContext = context.applicationContext
    /**
     * Main.immediate runs work at once when already on the main thread; SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    private val _activeGroupVoices = MutableStateFlow<Map<String, ActiveGroupVoice>>(emptyMap())
    val activeGroupVoices: StateFlow<Map<String, ActiveGroupVoice>> = _activeGroupVoices.asStateFlow()

    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var audioDeviceModule: AudioDeviceModule? = null
    private var localTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var placeholderVideoSource: VideoSource? = null
    private var placeholderVideoTrack: VideoTrack? = null
    private val sessions = ConcurrentHashMap<String, PeerSession>()
    private var pendingTarget: VoiceCallTarget? = null
    private var pendingJoinCallId: String? = null
    private var signalingLostJob: Job? = null
    private var connectWatchJob: Job? = null
    private var mediaTeardownJob: Job? = null
    private var speakingJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val speakingUntil = ConcurrentHashMap<String, Long>()
    private val energyByPeer = ConcurrentHashMap<String, EnergySample>()
    private val screenShareGeneration = AtomicInteger(0)
    private var videoCaptureStarted = false
    private var lastVideoLogAt = 0L

    // Per-peer remote camera flags and incoming video tracking.
    private val remoteCameraStates = ConcurrentHashMap<String, Boolean>()
    private val incomingVideoSeen = ConcurrentHashMap<String, Boolean>()
    private val lastVideoStatsLogByPeer = ConcurrentHashMap<String, Long>()

    private val micGate = AuraMicGate()

    // Audio routing and focus state.
    private var previousSpeaker: Boolean = false
    private var audioRouteActive: Boolean = false
    private var hardwareNoiseSuppressor: Boolean = false
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    private var audioFocusRequest: AudioFocusRequest? = null

    private val stoppingScreen = AtomicBoolean(false)

    private var selfId: String = ""
    private var selfNick: String = ""
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var permissionAction: PermissionAction? = null

    init {
        scope.launch {
            socket.events.collect { handleSocketEvent(it) }
        }
    }

    /**
     * Acts only while audioRouteActive is true. A new headset forces speaker off in both state and
     * routing; removing one re-applies the stored speakerOn choice.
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
     * Focus changes are deliberately ignored; the listener only satisfies the focus request API.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { _ -> }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Blank id or nick keeps the previous value. With no self id, or in Idle, state is left
     * untouched. Self counts as connected except in Incoming and Prompt.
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
                            isSelf = true,
                            connected = cur.phase != VoiceCallPhase.Incoming && cur.phase != VoiceCallPhase.Prompt,
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Only from Idle; shows the Prompt phase without touching the microphone.
     */
    fun prepareOutgoing(target: VoiceCallTarget) {
        if (_state.value.phase != VoiceCallPhase.Idle) return
        pendingTarget = target
        _state.value = outgoingState(target, VoiceCallPhase.Prompt)
    }

    /**
     * Allowed from Idle or from a Prompt. Other playback is stopped before asking for the
     * microphone.
     */
    fun startOutgoing(target: VoiceCallTarget) {
        if (_state.value.phase != VoiceCallPhase.Idle && _state.value.phase != VoiceCallPhase.Prompt) return
        pendingTarget = target
        AuraPlaybackGate.stopAll()
        requestPermissionOrRun(PermissionAction.StartOutgoing)
    }

    /**
     * Does nothing unless prepareOutgoing left a target.
     */
    fun confirmPreparedCall() {
        val target = pendingTarget ?: return
        startOutgoing(target)
    }

    /**
     * Clears every pending field so a late permission grant finds no action and starts nothing.
     */
    fun cancelPreparedCall() {
        if (_state.value.phase != VoiceCallPhase.Prompt) return
        pendingTarget = null
        pendingJoinCallId = null
        permissionAction = null
        _state.value = VoiceCallState()
    }

    fun activeGroupVoice(roomId: String?): ActiveGroupVoice? {
        if (roomId.isNullOrBlank()) return null
        return _activeGroupVoices.value[roomId]
    }

    /**
     * Replaces the whole map: a null array clears it, unparsable entries are skipped, and for a
     * repeated roomId the last entry wins.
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
     * Unknown rooms are ignored. The target is built from the cached snapshot, so its participants
     * may already be stale.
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

    fun acceptIncoming() {
        if (_state.value.phase != VoiceCallPhase.Incoming) return
        AuraPlaybackGate.stopAll()
        requestPermissionOrRun(PermissionAction.AcceptIncoming)
    }

    fun rejectIncoming() {
        val s = _state.value
        // Without a callId there is nothing to reject on the server, so the call is left as is.
        if (s.phase != VoiceCallPhase.Incoming || s.callId.isNullOrBlank()) return
        socket.send("call_reject") { put("callId", s.callId) }
        resetCall()
    }

    fun onMicrophonePermissionResult(granted: Boolean) {
        // The action is cleared before dispatch so a repeated result cannot start the call twice.
        // A denial ends the call whatever the action was.
        val action = permissionAction
        permissionAction = null
        // micBusy is cleared on every outcome, granted or not.
        _state.update { it.copy(micBusy = false) }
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

    fun onCameraPermissionResult(granted: Boolean) {
        _state.update { it.copy(cameraBusy = false) }
        // Unlike the microphone, a camera denial only reports an error and the call goes on.
        if (!granted) {
            reportCallError("Для видео нужен доступ к камере")
            return
        }
        // Permission granted; start capture now.
        enableCamera()
    }

    fun toggleCamera() {
        val s = _state.value
        if (s.phase !in setOf(VoiceCallPhase.Outgoing, VoiceCallPhase.Connecting, VoiceCallPhase.Active)) return
        if (s.cameraBusy || s.screenBusy) return
        // Camera and screen share are not kept on together, so sharing stops first.
        if (s.screenOn) stopScreenShare(notify = false)
        // Reads fresh state rather than s, since stopScreenShare may have changed it.
        if (_state.value.cameraOn) {
            disableCamera()
            return
        }
        val granted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // cameraBusy stays set until onCameraPermissionResult clears it, which also blocks
            // further toggles.
            _state.update { it.copy(cameraBusy = true) }
            return
        }
        enableCamera()
    }

    fun toggleSpeaker() {
        val phase = _state.value.phase
        // Ignored before media is set up, when there is no route to switch.
        if (phase == VoiceCallPhase.Idle || phase == VoiceCallPhase.Prompt || phase == VoiceCallPhase.Incoming) return
        val next = !_state.value.speakerOn
        _state.update { it.copy(speakerOn = next) }
        applySpeakerRoute(next)
    }

}
