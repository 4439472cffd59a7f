package ru.privelor.app.data

import android.content.Context
import android.media.audiofx.NoiseSuppressor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

class VoiceCallManager(private val appContext: Context) {
    private val _state = MutableStateFlow(VoiceCallState())
    private val _activeGroupVoices = MutableStateFlow<Map<String, ActiveGroupVoice>>(emptyMap())
    private val prefs = AuraPrefs(appContext)
    private val micGate = AuraMicGate { prefs }

    private val socket = AuraSocket { event, data, _ ->
        scope.launch {
            // A null payload becomes an empty JSONObject, so handleCallEvent never receives null
            // data.
            handleCallEvent(event, data ?: JSONObject())
        }
    }

    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var audioDeviceModule: AudioDeviceModule? = null
    private var audioSource: AudioSource? = null
    private var localTrack: AudioTrack? = null
    private var selfId: String = ""
    private var selfNick: String = ""
    private var pendingTarget: VoiceCallTarget? = null
    private var pendingJoinCallId: String? = null
    private var hardwareNoiseSuppressor: Boolean = false

    private fun beginJoinExisting() {
        // This runs before ensureLocalMedia, so the track check sees the state after any queued
        // teardown.
        flushPendingMediaTeardown()
        val callId = pendingJoinCallId ?: _state.value.callId
        val target = pendingTarget
        if (callId.isNullOrBlank()) {
            resetCall("Звонок уже недоступен")
            return
        }
        // The socket is checked before the microphone is started, so no capture begins while
        // offline.
        if (!socket.isOpen()) {
            resetCall("Нет соединения с сервером")
            return
        }
        if (!ensureLocalMedia()) {
            resetCall("Не удалось включить микрофон")
            return
        }
        // A match by call id comes first. The fallback looks up the target's room id as a map key.
        val active = _activeGroupVoices.value.values.firstOrNull { it.callId == callId }
            ?: target?.roomId?.let { _activeGroupVoices.value[it] }
        // The caller's own entry is dropped from the server list and prepended with isSelf, so
        // self appears once.
        val existing = active?.participants.orEmpty().filterNot { sameUser(it.id, selfId) }
        val participants = mergeParticipants(
            listOf(
                VoiceCallParticipant(
                    id = selfId.ifBlank { "self" },
                    nick = selfNick.ifBlank { "Вы" },
                    isSelf = true,
                    connected = true,
                ),
            ),
            existing,
        )
        _state.value = VoiceCallState(
            phase = VoiceCallPhase.Connecting,
            callId = callId,
            roomId = active?.roomId ?: target?.roomId,
            isGroup = true,
            groupName = active?.groupName ?: target?.groupName.orEmpty(),
            callRole = "joiner",
            participants = participants,
        )
        startCallForegroundService()
        // call_accept is sent only after the state is Connecting and the foreground service is
        // started.
        socket.send("call_accept") { put("callId", callId) }
    }

    private fun outgoingState(target: VoiceCallTarget, phase: VoiceCallPhase): VoiceCallState {
        return VoiceCallState(
            phase = phase,
            roomId = target.roomId,
            peerId = target.peerId,
            peerNick = target.peerNick,
            isGroup = target.isGroup,
            groupName = target.groupName,
            callRole = "caller",
            participants = listOf(
                VoiceCallParticipant(
                    id = selfId.ifBlank { "self" },
                    nick = selfNick.ifBlank { "Вы" },
                    isSelf = true,
                    connected = phase != VoiceCallPhase.Prompt,
                )
            ) + if (target.isGroup) {
                // Other members start muted, and a blank nick falls back to a placeholder.
                target.members
                    .filterNot { sameUser(it.id, selfId) }
                    .map { member ->
                        VoiceCallParticipant(
                            id = member.id,
                            nick = member.nick.ifBlank { "Участник" },
                            muted = true,
                        )
                    }
            } else {
                // Without a peerId, a one-to-one call lists only self.
                listOfNotNull(target.peerId?.let { peerId ->
                    VoiceCallParticipant(
                        id = peerId,
                        nick = target.peerNick.ifBlank { "Собеседник" },
                        muted = true,
                    )
                })
            },
        )
    }

    private fun ensureFactory(): PeerConnectionFactory? {
        // A cached factory returns early, so the noise-suppressor check and the audio device
        // module come from the first successful build.
        factory?.let { return it }
        return runCatching {
            // The flag is process-wide and set at most once, so PeerConnectionFactory.initialize
            // runs a single time even when the factory is rebuilt or several managers exist.
            if (factoryInitialized.compareAndSet(false, true)) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .setFieldTrials("WebRTC-PixelLimitResource/Disabled/")
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
            }
            // This value is read later by ensureLocalMedia's noise-suppression constraint, so the
            // factory must be built before the constraints are.
            hardwareNoiseSuppressor = runCatching { NoiseSuppressor.isAvailable() }.getOrDefault(false)
            val adm = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(hardwareNoiseSuppressor)
                .setAudioBufferCallback(micGate)
                .createAudioDeviceModule()
            // The EGL context outlives the factory, so a rebuilt factory reuses it.
            val base = eglBase ?: EglBase.create().also { eglBase = it }
            PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(base.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(base.eglBaseContext))
                .createPeerConnectionFactory()
                .also {
                    // The device module and the factory are stored only after the whole build
                    // succeeds. On any exception, both fields keep their previous values and the
                    // function returns null.
                    audioDeviceModule = adm
                    factory = it
                }
        }.getOrNull()
    }

    private fun ensureLocalMedia(): Boolean {
        // Reusing the track only syncs its enabled flag with the mute state and restarts routing
        // and monitoring. No new source or track is created.
        localTrack?.let {
            it.setEnabled(!_state.value.muted)
            refreshAudioPreferences()
            configureAudioRoute()
            startSpeakingMonitor()
            return true
        }
        val peerFactory = ensureFactory() ?: return false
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
            // The nanoTime suffix gives each created track a distinct id.
            localTrack = peerFactory.createAudioTrack("aura-audio-${System.nanoTime()}", source).apply {
                setEnabled(!_state.value.muted)
                setVolume(prefs.voiceMicVolume)
            }
            audioSource = source
            configureAudioRoute()
            startSpeakingMonitor()
            true
        }.getOrElse {
            false
        }
    }

    companion object {
        private val factoryInitialized = AtomicBoolean(false)
    }
}
