/*
 * Completes setRemoteDescription for one peer. Success marks the remote side set, flushes ICE
 * candidates buffered before then, logs the video direction and runs onApplied. Failure retries
 * with next as the SDP when one is given, and otherwise reports an error.
 */
package ru.privelor.app.data

import android.util.Log
import org.webrtc.SessionDescription
import ru.privelor.app.data.VoiceCallManager.PeerSession
import ru.privelor.app.data.VoiceCallManager.SimpleSdpObserver

internal class RemoteDescriptionObserver(
    private val session: PeerSession,
    private val type: SessionDescription.Type,
    private val manager: VoiceCallManager,
    private val candidate: String,
    private val onApplied: () -> Unit,
    private val next: String?,
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        session.remoteSet = true
        // The buffer is copied and cleared before adding, and candidates that arrive from now on
        // skip it because remoteSet is true.
        session.pendingIce.toList().also { session.pendingIce.clear() }.forEach { ice ->
            runCatching { session.pc.addIceCandidate(ice) }
        }
        Log.i(
            "AuraCallVideo",
            "remote ${type.canonicalForm()} peer=${session.nick} video=${manager.videoDirection(candidate)}",
        )
        onApplied()
    }

    override fun onSetFailure(error: String) {
        Log.w("AuraCallVideo", "setRemote failed: $error")
        if (next != null) {
            manager.applyRemoteDescriptionAttempt(session, type, next, null, onApplied)
        } else {
            manager.reportCallError("Не удалось согласовать соединение")
        }
    }
}
