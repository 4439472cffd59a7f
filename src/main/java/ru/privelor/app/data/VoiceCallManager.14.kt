package ru.privelor.app.data

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.RTCStats
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack

class VoiceCallManager(
    private val socket: AuraSocket,
    private val appContext: Context,
    private val scope: CoroutineScope,
) {

    companion object

    private val _state = MutableStateFlow(VoiceCallState())

    private val sessions = ConcurrentHashMap<String, PeerSession>()
    private var audioSource: AudioSource? = null
    private var localTrack: AudioTrack? = null

    private var selfId: String = ""

    private val speakingUntil = ConcurrentHashMap<String, Long>()

    private val energyByPeer = ConcurrentHashMap<String, EnergySample>()

    private val remoteCameraStates = ConcurrentHashMap<String, Boolean>()

    private val incomingVideoSeen = ConcurrentHashMap<String, Boolean>()

    private val lastVideoStatsLogByPeer = ConcurrentHashMap<String, Long>()

    private var lastVideoLogAt = 0L

    private val stoppingScreen = AtomicBoolean(false)

    private val screenShareGeneration = AtomicInteger(0)

    private var pendingTarget: VoiceCallTarget? = null

    private var pendingJoinCallId: String? = null

    private var permissionAction: PermissionAction? = null

    private var videoCapturer: VideoCapturer? = null
    private var localVideoTrack: VideoTrack? = null
    private var placeholderVideoTrack: VideoTrack? = null

    private var connectWatchJob: Job? = null

    private var signalingLostJob: Job? = null

    private var speakingJob: Job? = null
    private var mediaTeardownJob: Job? = null

    private fun inspectStats(accountId: String, stats: Collection<RTCStats>, now: Long) {
        val nick = participantNick(accountId)
        // Starts as already logged when the last send/recv line was under 2000 ms ago, so that
        // line is written at most once per 2 s across all peers and at most once per call.
        var logged = now - lastVideoLogAt < 2000L
        for (entry in stats) {
            val d = entry.members
            val kind = (d["kind"] ?: d["mediaType"])?.toString()
            if (kind == "video" && entry.type == "inbound-rtp") {
                val frames = (d["framesReceived"] as? Number)?.toLong()
                    ?: (d["framesDecoded"] as? Number)?.toLong() ?: 0L
                // A reported frame width counts as video seen even when both frame counters are
                // absent or zero.
                if (frames > 0L || d["frameWidth"] != null) {
                    incomingVideoSeen[canonical(accountId)] = true
                }
                val lastLog = lastVideoStatsLogByPeer[accountId] ?: 0L
                // The per-peer inbound dump is throttled separately, to one line per 1500 ms per
                // account.
                if (now - lastLog >= 1500) {
                    lastVideoStatsLogByPeer[accountId] = now
                    Log.i(
                        "AuraCallVideo",
                        "inbound video stats peer=$nick bytes=${d["bytesReceived"]} frames=${d["framesReceived"]} decoded=${d["framesDecoded"]} ${d["frameWidth"]}x${d["frameHeight"]} fps=${d["framesPerSecond"]}",
                    )
                }
            }
            if (kind == "video" && !logged && (entry.type == "inbound-rtp" || entry.type == "outbound-rtp")) {
                val w = d["frameWidth"]
                val h = d["frameHeight"]
                val fps = d["framesPerSecond"]
                if (w != null || fps != null) {
                    lastVideoLogAt = now
                    logged = true
                    val dir = if (entry.type == "outbound-rtp") "send" else "recv"
                    Log.i("AuraCallVideo", "$dir peer=$nick $w x $h fps=$fps")
                }
            }
            // Entries with no kind still fall through to the audio checks, so a source entry
            // without a kind is treated as audio.
            if (kind != null && kind != "audio") continue
            when (entry.type) {
                "inbound-rtp" -> {
                    // When no audioLevel is reported, the level comes from energy deltas, which
                    // yield nothing on the first sample.
                    val level = asDouble(d["audioLevel"]) ?: energyLevel(accountId, d, now)
                    if (level != null && level > 0.025) {
                        // Each loud sample keeps the peer marked as speaking for 360 ms past this
                        // poll.
                        speakingUntil[accountId] = now + 360
                    }
                }
                "media-source", "audio-source" -> {
                    // A muted local user is never marked as speaking, even if the source still
                    // reports a level.
                    if (!_state.value.muted && selfId.isNotBlank()) {
                        val level = asDouble(d["audioLevel"])
                        if (level != null && level > 0.03) {
                            speakingUntil[selfId] = now + 320
                        }
                    }
                }
            }
        }
    }

    private fun energyLevel(accountId: String, d: Map<String, Any?>, now: Long): Double? {
        val energy = asDouble(d["totalAudioEnergy"]) ?: return null
        val duration = asDouble(d["totalSamplesDuration"]) ?: return null
        // The new sample is stored before the checks, so the first call only sets a baseline and a
        // counter drop restarts the baseline.
        val previous = energyByPeer.put(accountId, EnergySample(energy, duration, now)) ?: return null
        val deltaDuration = duration - previous.duration
        val deltaEnergy = energy - previous.energy
        if (deltaDuration <= 0.0 || deltaEnergy < 0.0) return null
        // Example: energy 0.50 to 0.52 over duration 10.0 to 10.5 gives sqrt(0.02 / 0.5) = 0.2.
        return sqrt(deltaEnergy / deltaDuration)
    }

    private fun applySpeakingState(now: Long) {
        _state.update { state ->
            val participants = state.participants.map { participant ->
                val speaking = !participant.ringing && !(participant.self && state.muted) &&
                    now < (speakingUntil[participant.id] ?: 0L)
                if (participant.speaking == speaking) participant else participant.copy(speaking = speaking)
            }
            // Returning the same state when no flag changed keeps the flow from emitting on every
            // poll.
            if (participants == state.participants) state else state.copy(participants = participants)
        }
    }

    private fun closeSession(accountId: String) {
        // Removing first means a second call for the same account returns here and never closes
        // the connection twice.
        val session = sessions.remove(accountId) ?: return
        session.recoveryJob?.cancel()
        session.recoveryJob = null
        // Each step is wrapped on its own so one failure doesn't skip the rest of the cleanup.
        runCatching { session.localVideoSender?.let { session.pc.removeTrack(it) } }
        runCatching { session.pc.close() }
        runCatching { session.pc.dispose() }
        session.localVideoSender = null
        session.remoteTrack = null
        session.remoteVideoTrack = null
        speakingUntil.remove(accountId)
        energyByPeer.remove(accountId)
        // Camera and video-seen maps are keyed by the canonical id, unlike the other per-peer
        // maps.
        remoteCameraStates.remove(canonical(accountId))
        incomingVideoSeen.remove(canonical(accountId))
        lastVideoStatsLogByPeer.remove(accountId)
    }

    private fun startCallForegroundService() {
        runCatching { CallForegroundService.start(appContext) }
            .onFailure { reportCallError("Фоновый режим звонка недоступен") }
    }

    private fun noteSignalingLost() {
        val phase = _state.value.phase
        if (phase == VoiceCallPhase.Idle || phase == VoiceCallPhase.Prompt) return
        if (phase == VoiceCallPhase.Incoming) {
            resetCall()
            return
        }
        // Only one grace timer runs; later losses during the wait don't restart the 35 s.
        if (signalingLostJob?.isActive == true) return
        signalingLostJob = scope.launch {
            delay(35_000L)
            if (_state.value.phase == VoiceCallPhase.Idle) return@launch
            // If the socket reconnected during the wait, the call is kept.
            if (socket.isOpen()) return@launch
            resetCall("Звонок завершён: соединение потеряно")
        }
    }

    private fun noteSignalingRestored() {
        signalingLostJob?.cancel()
        signalingLostJob = null
    }

    private fun resetCall(error: String? = null) {
        connectWatchJob?.cancel()
        connectWatchJob = null
        signalingLostJob?.cancel()
        signalingLostJob = null
        speakingJob?.cancel()
        speakingJob = null
        mediaTeardownJob?.cancel()
        sessions.values.forEach { it.recoveryJob?.cancel(); it.recoveryJob = null }
        pendingTarget = null
        pendingJoinCallId = null
        permissionAction = null
        // Bumping the generation marks screen-share work started before the reset as stale.
        screenShareGeneration.incrementAndGet()
        stoppingScreen.set(true)
        CallForegroundService.stop(appContext)
        // The state is reset at once; media is released later, after a yield and 450 ms.
        _state.value = VoiceCallState(error = error)
        mediaTeardownJob = scope.launch {
            yield()
            delay(450L)
            runCatching { teardownMediaPipeline() }
        }
    }

    private fun teardownMediaPipeline() {
        sessions.keys.toList().forEach { closeSession(it) }
        sessions.clear()
        runCatching { localTrack?.setEnabled(false) }
        runCatching { localTrack?.dispose() }
        localTrack = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        releaseVideoPipeline()
        releasePlaceholderVideo()
        restoreAudioRoute()
        speakingUntil.clear()
        energyByPeer.clear()
        remoteCameraStates.clear()
        incomingVideoSeen.clear()
        lastVideoStatsLogByPeer.clear()
        stopNetworkWatch()
        stoppingScreen.set(false)
    }

    private fun flushPendingMediaTeardown() {
        mediaTeardownJob?.cancel()
        mediaTeardownJob = null
        // Nothing is held, so teardown is skipped.
        if (sessions.isEmpty() && localTrack == null && audioSource == null &&
            localVideoTrack == null && placeholderVideoTrack == null && videoCapturer == null
        ) return
        runCatching { teardownMediaPipeline() }
    }

}
