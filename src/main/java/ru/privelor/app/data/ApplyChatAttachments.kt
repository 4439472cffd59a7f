/*
 * Writes attachment fields into an outgoing chat message's JSON: voice entries get duration and
 * waveform from the entry, and other entries get album, thumbnail, duration and size from the
 * upload result.
 */
package ru.privelor.app.data

import org.json.JSONArray
import org.json.JSONObject

internal fun DiscordController.applyChatAttachments(entry: ChatOutbox.Entry, ready: ChatUploadResult, obj: JSONObject) {
    // Either the kind string or the voice flag selects the voice branch.
    if (entry.kind == "voice" || entry.voice) {
        obj.put("attachmentVoice", true)
        obj.put("attachmentDuration", entry.duration)
        val wave = JSONArray()
        entry.waveform.forEach { v -> wave.put(v.toFloat()) }
        obj.put("attachmentWaveform", wave)
    } else {
        entry.albumId?.takeIf { it.isNotBlank() }?.let { obj.put("albumId", it) }
        if (entry.round) obj.put("attachmentRound", true)
        ready.thumbUrl?.let { thumbRef ->
            ChatUpload.chatAttachmentPath(thumbRef)?.takeIf { it.isNotBlank() }?.let { obj.put("attachmentThumb", it) }
        }
        // Durations of 0.05 seconds or less, such as 0, are not written.
        if (ready.durationSec > 0.05) obj.put("attachmentDuration", ready.durationSec)
        if (ready.width > 0 && ready.height > 0) {
            obj.put("attachmentWidth", ready.width)
            obj.put("attachmentHeight", ready.height)
        }
    }
}
