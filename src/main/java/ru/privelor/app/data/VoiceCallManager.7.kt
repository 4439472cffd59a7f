package ru.privelor.app.data

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

class VoiceCallManager private constructor(context: Context, private val socket: AuraSocket) {
    private val sessions = ConcurrentHashMap<String, PeerSession>()
    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var factory: PeerConnectionFactory? = null
    private var localTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    private var selfId: String = ""
    private var audioRouteActive = false
    private val audioDeviceCallback = object : AudioDeviceCallback() {}

    companion object

    private fun applySpeakerRoute(enabled: Boolean) {
        // The mode is set first; routing below is chosen for a communication call.
        runCatching { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION }
        // API 31+ picks a communication device; older versions only have the speakerphone flag.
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

    private fun restoreAudioRoute() {
        // No-op unless a route was applied, so the saved mode and speaker state are restored only
        // once.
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

    private fun createSession(peerId: String, peerNick: String, makeOffer: Boolean): PeerSession? {
        // Blank ids and the own user never get a session.
        if (peerId.isBlank() || sameUser(peerId, selfId)) return null
        // Reuse an existing session. Offer again only when no offer is pending and no remote
        // description is set, so a second call never starts a competing offer.
        sessions[peerId]?.let { existing ->
            if (makeOffer && !existing.offerInFlight && !existing.remoteSet) {
                createOffer(existing)
            }
            return existing
        }
        // Local media must exist before any track is added below.
        if (!ensureLocalMedia()) return null
        val peerFactory = ensureFactory() ?: return null

        // The observer is built before the session exists, and callbacks read holder. Tracks only
        // arrive after a remote description is applied, which needs the session from sessions, so
        // holder is set first.
        lateinit var holder: PeerSession
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {
                // A remote offer that arrived mid-negotiation is queued in pendingRemoteSdp and
                // applied once signaling is back to STABLE. It is cleared first so it is applied
                // only once; a blank value is dropped.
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

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                when (newState) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> markPeerConnected(peerId)
                    // A hard failure retries after 1.5 s. DISCONNECTED waits 5 s because it can
                    // recover by itself.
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

            // Forwarded to the same handler, and onConnectionChange reports too. One transition
            // can therefore mark the peer and schedule recovery more than once.
            override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                onIceConnectionChange(newState)
            }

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
                    // Closing marks the peer gone but schedules no recovery.
                    PeerConnection.PeerConnectionState.CLOSED -> markPeerDisconnected(peerId)
                    else -> Unit
                }
            }

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit

            override fun onIceCandidate(candidate: IceCandidate) {
                val current = _state.value
                // Candidates found before a callId exists are dropped. With continual gathering
                // they keep coming all call long.
                val callId = current.callId ?: return
                socket.send("call_ice") {
                    put("callId", callId)
                    // Only group calls name the recipient.
                    if (current.isGroup) put("toUserId", peerId)
                    put("candidate", JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex))
                }
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

            override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) = Unit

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
                    is VideoTrack -> attachRemoteVideoTrack(peerId, holder, track)
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceCandidateError(event: IceCandidateErrorEvent) = Unit
        }

        // One bundled transport with RTCP muxed. Unified Plan matches the addTrack and onTrack
        // calls used here.
        val rtc = PeerConnection.RTCConfiguration(iceServers()).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // If the connection cannot be built, nothing is registered and the caller gets null.
        val pc = peerFactory.createPeerConnection(rtc, observer) ?: return null
        holder = PeerSession(peerId, peerNick, pc)
        // Registered before tracks and the offer, so a repeated call for this peer returns this
        // session.
        sessions[peerId] = holder
        localTrack?.let { audioTrack ->
            runCatching { pc.addTrack(audioTrack, listOf("aura-call")) }
        }
        // A video sender is always added, with a placeholder when there is no camera. The offer
        // then always has a video section.
        val placeholderVideo = localVideoTrack ?: ensurePlaceholderVideoTrack()
        if (placeholderVideo != null) {
            holder.localVideoSender = runCatching {
                pc.addTrack(placeholderVideo, listOf("aura-call"))
            }.getOrNull()
            Log.i("AuraCallVideo", "video slot sendrecv camera=${localVideoTrack != null} peer=$peerNick")
        }
        // If the camera is already sending, it is attached to the new peer at once.
        if (isSendingVideo() && localVideoTrack != null) {
            attachLocalVideo(holder)
        }
        _state.update { current ->
            current.copy(participants = upsertParticipant(
                current.participants,
                VoiceCallParticipant(peerId, peerNick.ifBlank { "Собеседник" }),
            ))
        }
        sendMediaState()
        // The offer is made last so it includes every track added above.
        if (makeOffer) createOffer(holder)
        return holder
    }
}
