/*
 * Immutable snapshot of a whole call, combining phase, peer or group identity, the participant
 * list, media and speaker toggles, pending permission requests and an optional error.
 */
package ru.privelor.app.data

/**
 * Every field has a default, so VoiceCallState() is an Idle call with null ids, no participants
 * and all toggles off except frontCamera.
 */
data class VoiceCallState(
    val phase: VoiceCallPhase = VoiceCallPhase.Idle,
    val callId: String? = null,
    val roomId: String? = null,
    val peerId: String? = null,
    val peerNick: String = "",
    val isGroup: Boolean = false,
    val groupName: String = "",
    val role: String = "",
    val participants: List<VoiceCallParticipant> = emptyList(),
    val muted: Boolean = false,
    val minimized: Boolean = false,
    val connectedAt: Long = 0L,
    val needsMicrophonePermission: Boolean = false,
    val needsCameraPermission: Boolean = false,
    val cameraOn: Boolean = false,
    val cameraBusy: Boolean = false,
    val screenOn: Boolean = false,
    val screenBusy: Boolean = false,
    val needsScreenCapturePermission: Boolean = false,
    val frontCamera: Boolean = true,
    val speakerOn: Boolean = false,
    val error: String? = null,
)
