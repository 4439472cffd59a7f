/*
 * Pairs a Float speed with the text label shown for it.
 */
package ru.privelor.app.ui.chat

data class VoiceSpeedChoice(
    val speed: Float,
    val label: String,
)
