/*
 * Ends a rollback of our own pending offer: success applies the peer's offer, and failure queues
 * it for onSignalingChange to apply on STABLE; both paths clear offerInFlight.
 */
package ru.privelor.app.data

import android.util.Log
import ru.privelor.app.data.VoiceCallManager.PeerSession
import ru.privelor.app.data.VoiceCallManager.SimpleSdpObserver

internal class RollbackSdpObserver(
    private val session: PeerSession,
    private val applyOffer: () -> Unit,
    private val manager: VoiceCallManager,
    private val sdp: String,
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        session.offerInFlight = false
        applyOffer()
    }

    override fun onSetFailure(error: String) {
        session.offerInFlight = false
        Log.w("AuraCallVideo", "rollback failed: $error")
        manager.queueRemoteOffer(session, sdp)
    }
}
