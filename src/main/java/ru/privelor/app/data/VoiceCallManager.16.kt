package ru.privelor.app.data

import kotlinx.coroutines.Job
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * A single process-wide instance, so all state declared here is shared by every caller for the
 * life of the process.
 */
object VoiceCallManager {

    private data class EnergySample(
        val energy: Double,
        val duration: Double,
        val at: Long
    )

    // Per-peer WebRTC connection state.
    private data class PeerSession(
        val peerId: String,
        val nick: String,
        val pc: PeerConnection,
        val pendingIce: MutableList<IceCandidate> = ArrayList(),
        var remoteSet: Boolean = false,
        var offerInFlight: Boolean = false,
        var remoteTrack: AudioTrack? = null,
        var remoteVideoTrack: VideoTrack? = null,
        var localVideoSender: RtpSender? = null,
        var pendingRemoteSdp: String? = null,
        var connected: Boolean = false,
        var everConnected: Boolean = false,
        var recoveryAttempts: Int = 0,
        var recoveryJob: Job? = null,
        var restoreCameraAfterAnswer: Boolean = false
    )

    private enum class PermissionAction {
        StartOutgoing,
        AcceptIncoming,
        JoinExisting
    }

    /**
     * Empty defaults let subclasses override only the callbacks they need; any create or set
     * failure a subclass does not override is dropped silently.
     */
    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }

    private data class VideoSendProfile(
        val captureW: Int,
        val captureH: Int,
        val fps: Int,
        val minBps: Int,
        val startBps: Int,
        val maxBps: Int,
        val scaleDown: Double
    )

}
