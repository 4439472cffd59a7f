/*
 * Immutable record of one call member; only id and nick lack defaults.
 */
package ru.privelor.app.data

/**
 * Equality includes videoRevision, so bumping it alone makes copies unequal.
 */
data class VoiceCallParticipant(
    val id: String,
    val nick: String,
    val self: Boolean = false,
    val ringing: Boolean = false,
    val connected: Boolean = false,
    val speaking: Boolean = false,
    val videoActive: Boolean = false,
    val screenSharing: Boolean = false,
    val videoRevision: Long = 0L,
)
