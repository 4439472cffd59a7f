package ru.privelor.app.data

import java.util.Locale

/** What an attachment shows as: the MIME type decides, then the file name's extension. */
enum class AttachmentKind { Image, Video, Audio, Voice, File }

data class AuraAttachment(
    val url: String,
    val name: String,
    val mime: String,
    val size: Long = 0L,
    val voice: Boolean = false,
    /** Seconds. */
    val duration: Double = 0.0,
    val width: Int = 0,
    val height: Int = 0,
    val waveform: List<Float> = emptyList(),
    val playedBy: List<String> = emptyList(),
    val thumb: String = "",
    /** A round video note. */
    val round: Boolean = false,
) {
    val kind: AttachmentKind
        get() {
            val m = mime.lowercase(Locale.ROOT)
            val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            return when {
                voice -> AttachmentKind.Voice
                m.startsWith("image/") -> AttachmentKind.Image
                m.startsWith("video/") -> AttachmentKind.Video
                m.startsWith("audio/") -> AttachmentKind.Audio
                ext in setOf("jpg", "jpeg", "png", "gif", "webp", "heic") -> AttachmentKind.Image
                ext in setOf("mp4", "webm", "mov", "mkv", "3gp") -> AttachmentKind.Video
                ext in setOf("mp3", "m4a", "ogg", "opus", "wav", "aac", "flac") -> AttachmentKind.Audio
                else -> AttachmentKind.File
            }
        }
}
