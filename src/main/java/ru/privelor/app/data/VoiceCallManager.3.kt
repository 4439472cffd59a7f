package ru.privelor.app.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule

class VoiceCallManager(
    context: Context,
    private val prefs: AuraPrefs,
    private val socket: AuraSocket,
) {

    companion object

    private enum class PermissionAction {
        StartOutgoing,
        AcceptIncoming,
        JoinExisting,
    }

    private var audioDeviceModule: AudioDeviceModule? = null
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var localTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var pendingJoinCallId: String? = null
    private var pendingTarget: VoiceCallTarget? = null
    private var permissionAction: PermissionAction? = null
    private var videoCapturer: VideoCapturer? = null
    private val appContext: Context = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Состояние текущего звонка. */
    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()
    private val sessions = ConcurrentHashMap<String, PeerSession>()
    private val speakingUntil = ConcurrentHashMap<String, Long>()
    private var selfId: String = ""

    // ─── Команды UI ────────────────────────────────────────────────────────────

    fun switchCamera() {
        val s = _state.value
        // Only a running, idle camera can switch. The cameraBusy flag blocks a second request
        // until a handler callback clears it.
        if (!s.cameraOn || s.cameraBusy || s.screenOn) return
        // A screen capturer is not a CameraVideoCapturer, so this returns without switching.
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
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

    fun consumeScreenCaptureRequest() {
        _state.update { it.copy(openScreenCaptureRequest = false) }
    }

    fun toggleScreenShare() {
        val s = _state.value
        if (s.phase !in setOf(VoiceCallPhase.Outgoing, VoiceCallPhase.Connecting, VoiceCallPhase.Active)) return
        // A pending camera or screen operation blocks a new toggle.
        if (s.screenBusy || s.cameraBusy) return
        if (s.screenOn) {
            stopScreenShare()
            return
        }
        // Capture does not start here. The flag asks the UI to open the system screen-capture
        // dialog, and the result comes back through onScreenCapturePermissionResult.
        _state.update { it.copy(openScreenCaptureRequest = true) }
    }

    fun onScreenCapturePermissionResult(granted: Boolean, data: Intent?) {
        // The request flag is cleared on any result, including a denial or null data, so the
        // dialog is not reopened.
        _state.update { it.copy(openScreenCaptureRequest = false) }
        if (granted && data != null) {
            startScreenShare(data)
        }
    }

    /**
     * In Idle this returns null, so no track is handed out outside a call.
     */
    fun localVideo(): VideoTrack? =
        localVideoTrack.takeIf { _state.value.phase != VoiceCallPhase.Idle }

    fun remoteVideo(peerId: String): VideoTrack? =
        if (_state.value.phase == VoiceCallPhase.Idle) null else findSession(peerId)?.remoteVideoTrack

    fun sharedEglContext(): EglBase.Context? =
        if (_state.value.phase == VoiceCallPhase.Idle) null else eglBase?.eglBaseContext

    fun toggleMute() {
        val s = _state.value
        // До начала звонка локального трека может не быть.
        if (s.phase == VoiceCallPhase.Idle || s.phase == VoiceCallPhase.Prompt) return
        val nextMuted = !s.muted
        localTrack?.setEnabled(!nextMuted)
        // Dropping the self entry stops the speaking indicator at once when muting. A blank selfId
        // means our own id is not known yet.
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
        val s = _state.value
        when (s.phase) {
            VoiceCallPhase.Incoming -> rejectIncoming()
            VoiceCallPhase.Prompt -> cancelPreparedCall()
            VoiceCallPhase.Idle -> Unit
            else -> {
                val callId = s.callId
                // call_hangup is sent only when a callId exists, but local state is reset either
                // way.
                if (!callId.isNullOrBlank()) socket.send("call_hangup") { put("callId", callId) }
                resetCall()
            }
        }
    }

    /** Применить текущие настройки громкости микрофона, вывода и заглушения. */
    fun refreshAudioPreferences() {
        // Volumes and deafen apply only to tracks that exist now.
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

    fun isInLiveCall(): Boolean {
        return _state.value.phase in setOf(
            VoiceCallPhase.Outgoing,
            VoiceCallPhase.Connecting,
            VoiceCallPhase.Active,
        )
    }

    /** Принудительно завершить звонок локально. */
    fun endLocally() {
        resetCall()
    }

    fun shutdown() {
        // Call state is torn down first, then the factory, then the audio module and EGL. Each
        // release is wrapped so that one failure does not skip the rest.
        resetCall()
        flushPendingMediaTeardown()
        runCatching { factory?.dispose() }
        factory = null
        runCatching { audioDeviceModule?.release() }
        audioDeviceModule = null
        runCatching { eglBase?.release() }
        eglBase = null
        // Once cancelled, this scope starts no further coroutines.
        scope.cancel()
    }

    // ─── Permission helper ─────────────────────────────────────────────────────

    private fun requestPermissionOrRun(action: PermissionAction) {
        // Only RECORD_AUDIO is checked, not camera access.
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
        // Нет разрешения — запоминаем действие и помечаем состояние needsPermission,
        // чтобы UI запросил доступ к микрофону.
        permissionAction = action
        when (action) {
            PermissionAction.StartOutgoing -> {
                // Without a pending target the action is remembered but the state is left
                // unchanged.
                val target = pendingTarget ?: return
                _state.value = outgoingState(target, VoiceCallPhase.Outgoing).copy(
                    needsPermission = true,
                )
            }
            PermissionAction.JoinExisting -> {
                val target = pendingTarget ?: return
                _state.value = outgoingState(target, VoiceCallPhase.Connecting).copy(
                    callId = pendingJoinCallId,
                    role = "joiner",
                    needsPermission = true,
                )
            }
            else -> {
                _state.update {
                    it.copy(
                        needsPermission = true,
                    )
                }
            }
        }
    }

    // ─── Исходящий звонок ──────────────────────────────────────────────────────

    private fun beginOutgoing() {
        // Teardown left over from an earlier call is flushed before new local media is created.
        flushPendingMediaTeardown()
        val target = pendingTarget ?: return
        // Without an open socket the call ends before any state or media changes.
        if (!socket.isOpen()) {
            resetCall("Нет соединения с сервером")
            return
        }
        // The Outgoing state is shown before the microphone opens, and a failure resets it with an
        // error message.
        _state.value = outgoingState(target, VoiceCallPhase.Outgoing)
        if (!ensureLocalMedia()) {
            resetCall("Не удалось включить микрофон")
            return
        }
        // The foreground service starts only after local media succeeds.
        startCallForegroundService()
        when {
            // Group calls are invited by roomId. Direct calls use toUserId, with roomId added when
            // present.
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
        // Accepting needs the callId from the incoming state and does nothing without it.
        val callId = _state.value.callId ?: return
        if (!ensureLocalMedia()) {
            resetCall("Не удалось включить микрофон")
            return
        }
        _state.update {
            it.copy(
                phase = VoiceCallPhase.Connecting,
                participants = it.participants.map { p ->
                    if (p.self) p.copy(ringing = false, joined = true) else p
                },
                role = if (it.isGroup) "joiner" else "callee",
                minimized = false,
            )
        }
        startCallForegroundService()
        // call_accept is sent last, after local media and the service are ready.
        socket.send("call_accept") { put("callId", callId) }
    }

}
