package ru.privelor.app.data

/** A group voice call going on in a room, as the server last reported it. */
data class ActiveGroupVoice(
    val callId: String,
    val roomId: String,
    val groupName: String,
    val participants: List<VoiceCallParticipant>,
)
