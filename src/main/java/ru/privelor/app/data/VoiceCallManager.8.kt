package ru.privelor.app.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

class VoiceCallManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow(VoiceCallState())

    private var localVideoTrack: VideoTrack? = null

    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }

    private fun createOffer(
        session: PeerSession,
        iceRestart: Boolean = false,
    ) {
        // At most one offer per session. offerInFlight is cleared here only when creation fails,
        // so after success it stays set until other code resets it.
        if (session.offerInFlight) return
        // An offer is only started from STABLE; while a local or remote description is pending,
        // this returns without making one.
        if (session.pc.signalingState() != PeerConnection.SignalingState.STABLE) return
        // While the camera track is being sent, no local offer is made for this peer; the call
        // returns and offerInFlight stays unchanged.
        if (isSendingVideo() && localVideoTrack != null) {
            Log.i("AuraCallVideo", "skip local offer cameraOn peer=${session.nick}")
            return
        }
        session.offerInFlight = true
        val peer = this
        session.pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                setLocalAndSend(session, description, "call_offer")
            }

            override fun onCreateFailure(error: String) {
                session.offerInFlight = false
                peer.reportCallError("Не удалось создать соединение")
            }
        }, MediaConstraints().apply {
            if (iceRestart) {
                // With iceRestart, the offer asks for new ICE credentials so candidates are
                // gathered again.
                mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            }
        })
    }

    private fun createAnswer(session: PeerSession) {
        val peer = this
        session.pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                setLocalAndSend(session, description, "call_answer")
            }

            override fun onCreateFailure(error: String) {
                peer.reportCallError("Не удалось ответить на звонок")
            }
        }, MediaConstraints())
    }

    private fun setLocalAndSend(
        session: PeerSession,
        description: SessionDescription,
        signal: String,
    ) {
        val run = Runnable {
            // The description is applied only if this session is still the one registered for the
            // peer and the call is not Idle; otherwise it is dropped.
            val current = findSession(session.peerId) ?: return@Runnable
            if (current !== session || _state.value.phase == VoiceCallPhase.Idle) return@Runnable
            session.pc.setLocalDescription(object : SimpleSdpObserver() {}, description)
        }
        // The session check and setLocalDescription always run on the main looper: directly when
        // already there, otherwise posted.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    }

    /**
     * Паркуем камеру отдельно по peer: в видео-sender ставится заглушка вместо трека камеры.
     */
    private fun parkCameraTrack(session: PeerSession) {
        if (!isSendingVideo()) return
        val track = localVideoTrack ?: return
        val placeholder = ensurePlaceholderVideoTrack() ?: return
        val sender = videoSender(session) ?: return
        // The swap happens only when the sender carries the camera track right now, so an already
        // parked sender is not parked twice.
        if (sender.track() !== track) return
        // setTrack(…, false) leaves the track with this class, so the sender does not dispose the
        // camera track. A throw counts as failure, and then no restore is flagged.
        if (!runCatching { sender.setTrack(placeholder, false) }.getOrDefault(false)) return
        session.restoreCameraAfterAnswer = true
        session.localVideoSender = sender
        Log.i("AuraCallVideo", "park camera for answer peer=${session.nick}")
    }

    private fun restoreCameraTrack(session: PeerSession) {
        if (!session.restoreCameraAfterAnswer) return
        // The flag is cleared before any other check, so a restore that cannot run is not retried
        // later.
        session.restoreCameraAfterAnswer = false
        val track = localVideoTrack ?: return
        if (!isSendingVideo()) return
        val sender = videoSender(session) ?: return
        if (runCatching { sender.setTrack(track, false) }.getOrDefault(false)) {
            session.localVideoSender = sender
            Log.i("AuraCallVideo", "restore camera after answer peer=${session.nick}")
        }
    }

    /**
     * This is the sender of the first video transceiver that is not stopped, or null when there is
     * none.
     */
    private fun videoSender(session: PeerSession): RtpSender? =
        session.pc.transceivers.firstNotNullOfOrNull { transceiver ->
            transceiver.takeIf {
                !it.isStopped && it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            }
        }?.sender

    private fun tuneCallSdp(sdp: String): String =
        tuneVideoSdp(tuneOpusSdp(sdp))

    /**
     * Forces a=ptime:10 and a=maxptime:20 and rewrites the fmtp parameters of every Opus payload,
     * adding an fmtp line where an Opus payload has none.
     */
    private fun tuneOpusSdp(sdp: String): String {
        if (sdp.isBlank()) return sdp
        val separator = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val endsWithSeparator = sdp.endsWith(separator)
        // For "\r\n" SDP, split on the pair so no stray '\r' remains on any line.
        val lines = sdp.removeSuffix(separator).split(separator)
        val opusPayloads = lines.mapNotNull { line ->
            Regex("^a=rtpmap:(\\d+)\\s+opus/48000", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
        }.toSet()
        if (opusPayloads.isEmpty()) return sdp

        var sawPtime = false
        var sawMaxPtime = false
        val seenOpusFmtp = lines.mapNotNull { line ->
            Regex("^a=fmtp:(\\d+)\\s+(.*)$", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { it in opusPayloads }
        }.toMutableSet()
        val tuned = buildList(lines.size + 6) {
            lines.forEach { line ->
                when {
                    // Every a=ptime and a=maxptime line is rewritten, whichever m= section it is
                    // in.
                    line.startsWith("a=ptime:", ignoreCase = true) -> {
                        sawPtime = true
                        add("a=ptime:10")
                    }
                    line.startsWith("a=maxptime:", ignoreCase = true) -> {
                        sawMaxPtime = true
                        add("a=maxptime:20")
                    }
                    else -> {
                        val fmtp = Regex("^a=fmtp:(\\d+)\\s+(.*)$", RegexOption.IGNORE_CASE).find(line)
                        if (fmtp != null && fmtp.groupValues[1] in opusPayloads) {
                            add("a=fmtp:${fmtp.groupValues[1]} ${tuneOpusSdpFmtpBody(fmtp.groupValues[2])}")
                        } else {
                            add(line)
                            val rtpmap = Regex("^a=rtpmap:(\\d+)\\s+opus/48000", RegexOption.IGNORE_CASE)
                                .find(line)
                            // An Opus payload with no fmtp gets one right after its rtpmap line;
                            // seenOpusFmtp keeps it to a single line.
                            if (rtpmap != null && rtpmap.groupValues[1] !in seenOpusFmtp) {
                                seenOpusFmtp += rtpmap.groupValues[1]
                                add("a=fmtp:${rtpmap.groupValues[1]} ${tuneOpusSdpFmtpBody("")}")
                            }
                        }
                    }
                }
            }
        }.toMutableList()

        val audioMLine = tuned.indexOfFirst { it.startsWith("m=audio ", ignoreCase = true) }
        // If either attribute is still missing, it is appended at the end of the first m=audio
        // section, before the next m= line.
        if (audioMLine >= 0) {
            var end = audioMLine + 1
            while (end < tuned.size && !tuned[end].startsWith("m=", ignoreCase = true)) end++
            if (!sawPtime) {
                tuned.add(end, "a=ptime:10")
                end++
            }
            if (!sawMaxPtime) tuned.add(end, "a=maxptime:20")
        }

        return tuned.joinToString(separator) + if (endsWithSeparator) separator else ""
    }

    private fun tuneOpusSdpFmtpBody(body: String): String {
        val params = linkedMapOf<String, String>()
        body.split(';').forEach { token ->
            val trimmed = token.trim()
            if (trimmed.isEmpty()) return@forEach
            val equals = trimmed.indexOf('=')
            if (equals < 0) {
                // A token without '=' is kept as a bare key.
                params[trimmed] = ""
            } else {
                params[trimmed.substring(0, equals)] = trimmed.substring(equals + 1)
            }
        }
        fun put(key: String, value: String) {
            // Removing the old key with any casing first keeps one spelling per key. The re-added
            // key moves to the end of the order: "useinbandfec=1; foo" gives
            // "foo;minptime=10;useinbandfec=1;usedtx=0;…;maxaveragebitrate=128000".
            params.keys.firstOrNull { it.equals(key, ignoreCase = true) }?.let(params::remove)
            params[key] = value
        }
        put("minptime", "10")
        put("useinbandfec", "1")
        put("usedtx", "0")
        // Keep VBR.
        put("cbr", "0")
        put("stereo", "0")
        put("sprop-stereo", "0")
        put("maxplaybackrate", "48000")
        put("maxaveragebitrate", "128000")
        return params.entries.joinToString(";") { (key, value) -> if (value.isEmpty()) key else "$key=$value" }
    }

    /**
     * Passes every m=video section through [rewriteVideoSection]; other lines stay unchanged.
     */
    private fun tuneVideoSdp(sdp: String): String {
        if (sdp.isBlank() || !sdp.contains("m=video", ignoreCase = true)) return sdp
        val separator = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val endsWithSeparator = sdp.endsWith(separator)
        val lines = sdp.removeSuffix(separator).split(separator)
        val out = ArrayList<String>(lines.size + 4)
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            if (!line.startsWith("m=video", ignoreCase = true)) {
                out.add(line)
                index++
                continue
            }
            val section = mutableListOf(line)
            index++
            while (index < lines.size && !lines[index].startsWith("m=", ignoreCase = true)) {
                section.add(lines[index])
                index++
            }
            out.addAll(rewriteVideoSection(section))
        }
        return out.joinToString(separator) + if (endsWithSeparator) separator else ""
    }

    private fun rewriteVideoSection(section: List<String>): List<String> {
        // Only VP8, VP9, H264 and AV1 payloads are tuned; other rtpmap lines in the section are
        // left as they are.
        val codecPayloads = Regex("^a=rtpmap:(\\d+)\\s+(VP8|VP9|H264|AV1)/", RegexOption.IGNORE_CASE)
        val existingFmtpRegex = Regex("^a=fmtp:(\\d+)\\s+(.*)$", RegexOption.IGNORE_CASE)
        val codecsByPayload = section.mapNotNull { line ->
            codecPayloads.find(line)?.let { it.groupValues[1] to it.groupValues[2] }
        }.toMap()
        val supportedPayloads = codecsByPayload.keys
        val seenPayloads = section.mapNotNull { line ->
            existingFmtpRegex.find(line)?.groupValues?.getOrNull(1)?.takeIf { it in supportedPayloads }
        }.toMutableSet()

        val rewritten = section
            .filterNot { line ->
                line.startsWith("b=AS:", ignoreCase = true) ||
                    line.startsWith("b=TIAS:", ignoreCase = true)
            }
            .flatMap { line ->
                val fmtp = existingFmtpRegex.find(line)
                when {
                    fmtp != null && fmtp.groupValues[1] in supportedPayloads -> {
                        val codec = codecsByPayload[fmtp.groupValues[1]].orEmpty()
                        val body = videoFmtpBody(fmtp.groupValues[2], codec)
                        // When videoFmtpBody returns blank, the original fmtp line is kept
                        // unchanged.
                        if (body.isBlank()) listOf(line) else listOf("a=fmtp:${fmtp.groupValues[1]} $body")
                    }
                    else -> {
                        val result = mutableListOf(line)
                        val rtpmap = codecPayloads.find(line)
                        val payload = rtpmap?.groupValues?.getOrNull(1)
                        if (payload != null && payload !in seenPayloads) {
                            val body = videoFmtpBody("", codecsByPayload[payload].orEmpty())
                            if (body.isNotBlank()) {
                                // The payload is marked seen only once an fmtp line is actually
                                // added.
                                seenPayloads += payload
                                result.add("a=fmtp:$payload $body")
                            }
                        }
                        result
                    }
                }
            }
            .toMutableList()

        // The existing bandwidth lines were dropped above; a single b=AS line goes after m= (and c=).
        val insertAt = when {
            rewritten.size > 1 && rewritten[1].startsWith("c=", ignoreCase = true) -> 2
            else -> 1
        }.coerceAtMost(rewritten.size)
        // The cap is clamped to between 600 and 2500 kbps, or 4000 during screen sharing. For
        // example, 5_000_000 bps gives 2500 (4000 with screen on), and 300_000 bps gives 600.
        val maxKbps = (activeVideoSendProfile().maxBps / 1_000).coerceIn(
            600, if (_state.value.screenOn) 4_000 else 2_500,
        )
        rewritten.add(insertAt, "b=AS:$maxKbps")
        return rewritten
    }

    companion object
}
