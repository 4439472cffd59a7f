/*
 * Bundles a voice note's audio file with its MIME type, duration in seconds and waveform values.
 */
package ru.privelor.app.data

import java.io.File

data class VoiceNoteResult(
    val file: File,
    val mime: String,
    val durationSec: Double,
    val waveform: List<Float>,
)
