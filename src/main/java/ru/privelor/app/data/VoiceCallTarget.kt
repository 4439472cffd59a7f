/*
 * Immutable description of who a voice call reaches: one peer, or a group with members when
 * isGroup is set.
 */
package ru.privelor.app.data

data class VoiceCallTarget(
    val roomId: String?,
    val peerId: String?,
    val peerNick: String,
    val isGroup: Boolean,
    val groupName: String,
    val members: List<AuraUser>,
)
