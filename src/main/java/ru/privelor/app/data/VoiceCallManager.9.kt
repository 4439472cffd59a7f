package ru.privelor.app.data

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.RtpParameters
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// Excerpt: this file holds part of VoiceCallManager. It covers rewriting video SDP text,
// tuning the bitrate of video and audio senders, and handling remote offers.
// Members used here but declared in other parts of the class:
//   private fun isSendingVideo(): Boolean
//   private fun currentVideoSendProfile(): VideoSendProfile
//   private fun currentScreenSendProfile(): VideoSendProfile
//   private fun activeVideoSendProfile(): VideoSendProfile
//   class PeerSession
//   private class VideoSendProfile
class VoiceCallManager {

    companion object {
        internal const val TAG = "AuraCallVideo"
        private const val AUDIO_MAX_BPS = 128_000
    }

    internal val _state = MutableStateFlow(VoiceCallState())
    internal val sessions = ConcurrentHashMap<String, PeerSession>()

    private fun videoFmtpBody(existing: String, codec: String): String {
        val parts = LinkedHashMap<String, String>()
        existing.split(*charArrayOf()).forEach { raw ->
            val part = raw.trim()
            if (part.isEmpty()) return@forEach
            val eq = part.indexOf('=')
            if (eq < 0) {
                parts[part] = ""
            } else {
                parts[part.substring(0, eq)] = part.substring(eq + 1)
            }
        }
        if (codec.equals("", true) || codec.equals("", true)) {
            val profile = activeVideoSendProfile()
            val remoteMax = if (_state.value.screenOn) 4_000 else 2_500
            // Replaces a parameter regardless of the case its key was written in.
            fun setParam(key: String, value: String) {
                parts.keys.firstOrNull { it.equals(key, true) }?.let { parts.remove(it) }
                parts[key] = value
            }
            setParam("x-google-min-bitrate", (profile.minBps / 1000).toString())
            setParam("x-google-start-bitrate", (profile.startBps / 1000).toString())
            setParam("x-google-max-bitrate", (profile.maxBps / 1000).coerceAtMost(remoteMax).toString())
        }
        return parts.entries.joinToString(";") { (key, value) ->
            if (value.isEmpty()) key else "$key=$value"
        }
    }

    private fun keepFirstVideoMLine(sdp: String): String {
        if (sdp.isBlank() || !sdp.contains("m=video", true)) return sdp
        val newline = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val trailing = sdp.endsWith(newline)
        val lines = mutableListOf<String>()
        val removedMids = linkedSetOf<String>()
        var sawVideo = 0
        var skipVideo = false
        sdp.removeSuffix(newline).split(newline).forEach { line ->
            if (line.startsWith("", true)) {
                skipVideo = false
                if (line.startsWith("m=video", true)) {
                    sawVideo++
                    if (sawVideo > 1) skipVideo = true
                }
            }
            if (skipVideo) {
                if (line.startsWith("a=mid:")) removedMids.add(line.substringAfter("a=mid:").trim())
                return@forEach
            }
            lines.add(line)
        }
        if (removedMids.isEmpty()) return lines.joinToString(newline) + if (trailing) newline else ""
        // Drop the mids of removed video sections from the BUNDLE group.
        val out = lines.map { line ->
            if (!line.startsWith("a=group:BUNDLE")) return@map line
            line.split(" ").filter { part ->
                part.isNotBlank() && part !in removedMids
            }.joinToString(" ")
        }
        return out.joinToString(newline) + if (trailing) newline else ""
    }

    private fun sanitizeIncomingVideoSdp(sdp: String): String {
        val one = keepFirstVideoMLine(sdp)
        if (one.isBlank() || !one.contains("m=video", true)) return one
        val newline = if (one.contains("\r\n")) "\r\n" else "\n"
        val trailing = one.endsWith(newline)
        val fmtp = Regex("", RegexOption.IGNORE_CASE)
        val out = one.removeSuffix(newline).split(newline).mapNotNull { line ->
            if (line.startsWith("", true) || line.startsWith("b=TIAS:", true)) return@mapNotNull null
            val m = fmtp.find(line) ?: return@mapNotNull line
            val params = m.groupValues[2].split(*charArrayOf())
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("x-google-", true) }
            if (params.isEmpty()) return@mapNotNull null
            "${m.groupValues[1]} ${params.joinToString(";")}"
        }
        return out.joinToString(newline) + if (trailing) newline else ""
    }

    internal fun applyVoiceSenderBitrate(session: PeerSession) {
        val videoProfile = currentVideoSendProfile()
        session.pc.senders.forEach { sender ->
            val kind = sender.track()?.kind() ?: return@forEach
            runCatching {
                val params = sender.parameters
                if (params.encodings.isEmpty()) return@forEach
                when (kind) {
                    "audio" -> {
                        params.encodings.forEach { encoding ->
                            encoding.maxBitrateBps = AUDIO_MAX_BPS
                        }
                    }
                    "video" -> {
                        val screenProfile = if (_state.value.screenOn) currentScreenSendProfile() else null
                        val prof = screenProfile ?: videoProfile
                        // Screen: keep resolution over frame rate.
                        // Camera: keep frame rate when bandwidth drops.
                        params.degradationPreference = if (screenProfile != null) {
                            RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                        } else {
                            RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                        }
                        params.encodings.forEachIndexed { index, encoding ->
                            encoding.active = index == 0
                            encoding.minBitrateBps = prof.minBps
                            encoding.maxBitrateBps = prof.maxBps
                            encoding.maxFramerate = prof.fps
                            encoding.scaleResolutionDownBy = prof.scaleDown
                        }
                    }
                    else -> return@forEach
                }
                val applied = sender.setParameters(params)
                if (!applied && kind == "video") {
                    // Retry without the minimum bitrate.
                    params.encodings.forEach { encoding ->
                        encoding.minBitrateBps = null
                    }
                    sender.setParameters(params)
                }
            }
        }
    }

    internal fun refreshVideoSendParams() {
        if (!isSendingVideo()) return
        sessions.values.forEach { applyVoiceSenderBitrate(it) }
    }

    private fun applyRemoteDescription(
        session: PeerSession,
        type: SessionDescription.Type,
        sdp: String,
        onApplied: () -> Unit
    ) {
        if (sdp.isBlank()) return
        val safe = sanitizeIncomingVideoSdp(sdp).ifBlank { sdp }
        applyRemoteDescriptionAttempt(session, type, safe, if (safe == sdp) null else sdp, onApplied)
    }

    private fun applyRemoteDescriptionAttempt(
        session: PeerSession,
        type: SessionDescription.Type,
        sdp: String,
        fallback: String?,
        onApplied: () -> Unit
    ) {
        val desc = SessionDescription(type, sdp)
        session.pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(p0: SessionDescription?) = Unit
            override fun onSetSuccess() {
                Log.i(TAG, "remote description applied ok peer=${session.nick} type=$type fmtp=${Regex("""fmtp:(\d+)""").findAll(sdp).count()}")
                onApplied()
            }
            override fun onCreateFailure(p0: String?) = Unit
            override fun onSetFailure(error: String?) {
                Log.e(TAG, "remote description failure peer=${session.nick} type=$type error=$error fallback=${fallback != null}")
                if (fallback == null) return
                applyRemoteDescriptionAttempt(session, type, fallback, null, onApplied)
            }
        }, desc)
    }

    internal fun videoDirection(sdp: String): String {
        val newline = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val dirs = mutableListOf<String>()
        var inVideo = false
        sdp.split(newline).forEach { line ->
            if (line.startsWith("m=video", true)) {
                inVideo = true
                dirs.add("implicit-sendrecv")
                return@forEach
            }
            if (line.startsWith("")) {
                inVideo = false
                return@forEach
            }
            if (inVideo && line.matches(Regex("""^a=(sendrecv|sendonly|recvonly|inactive)\s*$""", RegexOption.IGNORE_CASE))) {
                if (dirs.isNotEmpty()) {
                    dirs[dirs.lastIndex] = line.substringAfter("").trim()
                }
            }
        }
        return dirs.ifEmpty { return "none" }.joinToString("+")
    }

    private fun offerHasVideoSend(sdp: String): Boolean {
        if (sdp.isBlank()) return false
        val newline = if (sdp.contains("\r\n")) "\r\n" else "\n"
        var inVideo = false
        sdp.split(newline).forEach { line ->
            if (line.startsWith("m=video", true)) {
                inVideo = true
                return@forEach
            }
            if (line.startsWith("")) {
                inVideo = false
                return@forEach
            }
            if (inVideo && (line.equals("a=sendrecv", true) || line.equals("a=sendonly", true))) {
                return true
            }
        }
        return false
    }

    internal fun queueRemoteOffer(session: PeerSession, sdp: String) {
        session.pendingRemoteSdp = sdp
        Log.i(TAG, "queued remote video offer peer=${session.nick}")
    }

}
