/*
 * Tests VoiceCallManager on its own against a MockWebServer that accepts WebSocket upgrades and
 * records each text frame the client sends, as JSON, in sentFrames. The tests push server frames
 * straight into handleSignal and read what went out with sent(type), which keeps idling the main
 * looper so that WebRTC callbacks posted there can run and send. callerOffer takes a caller
 * through invite, ringing and accepted to obtain its offer SDP, which the SDP and speaking tests
 * then inspect. Each manager made is kept in managers, so that tearDown shuts it down before the
 * audio source is cleared and the server stops.
 */
package ru.privelor.app.data

import android.Manifest
import android.app.Application
import android.os.Looper
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Rules of VoiceCallManager, fed with the frames the server would send; what it sends is read on the socket. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Filled from the server's listener thread and drained by sent(); a blocking queue lets the
     * two threads share it.
     */
    private val sentFrames = LinkedBlockingQueue<JSONObject>()
    private val managers = mutableListOf<VoiceCallManager>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Two upgrades are queued, more than any test here connects; manager(connected = false)
        // opens no connection at all.
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    sentFrames.add(JSONObject(text))
                }
            }))
        }
        server.start()
    }

    @After
    fun tearDown() {
        // Managers are shut down first, so none of them still holds a socket or an audio thread
        // when the server stops.
        managers.forEach { it.shutdown() }
        // Clears the sine source, so a later test's microphone does not start out loud.
        ShadowAudioRecord.clearSource()
        server.shutdown()
    }

    @Test
    fun localOfferIsTunedForOpusAndCarriesVideoBitrateHints() {
        val offer = callerOffer()
        // Only the text between m=audio and m=video is searched, so a video fmtp line cannot
        // satisfy the audio checks.
        val audio = offer.substringAfter("m=audio").substringBefore("m=video")
        assertTrue(audio.contains("a=fmtp:111 minptime=10;useinbandfec=1;usedtx=0;cbr=0;stereo=0;sprop-stereo=0;maxplaybackrate=48000;maxaveragebitrate=128000\r\n"))
        assertTrue(audio.contains("a=ptime:10\r\na=maxptime:20\r\n"))
        // The b=AS line must come right after the video section's c= line; !! fails the test when
        // it is missing, and the value must lie within 600..2500 kbps.
        val kbps = Regex("m=video [^\r\n]*\r\nc=IN IP4 0.0.0.0\r\nb=AS:(\\d+)\r\n").find(offer)!!.groupValues[1].toInt()
        assertTrue(kbps in 600..2500)
        // Only the prefix is checked, since the start bitrate comes after the fixed minimum of
        // 350.
        assertTrue(offer.contains("a=fmtp:96 x-google-min-bitrate=350;x-google-start-bitrate="))
        // The rtx payload is not a video codec and keeps its parameters.
        assertTrue(offer.contains("a=fmtp:97 apt=96\r\n"))
    }

    @Test
    fun incomingOfferKeepsOneVideoSectionWithoutBitrateHints() {
        // Turns the caller's offer into one with a third, sendonly video section (mid 2) that is
        // also listed in BUNDLE.
        val offer = callerOffer().replace("a=group:BUNDLE 0 1", "a=group:BUNDLE 0 1 2") +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:2\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n"
        val callee = manager("u2")
        callee.handleSignal(JSONObject("""{"type":"call_incoming","callId":"c1","peerId":"u1","peerNick":"Аня"}"""))
        callee.acceptIncoming()
        // Accepting the incoming call must send call_accept for that same callId before the offer
        // arrives.
        assertEquals("c1", sent("call_accept").getString("callId"))
        callee.handleSignal(
            JSONObject().put("type", "call_offer").put("callId", "c1").put("fromUserId", "u1")
                .put("sdp", JSONObject().put("type", "offer").put("sdp", offer)),
        )

        // The remote description as actually set on the session for u1: one video section, BUNDLE
        // back to "0 1", and no bitrate hints.
        val applied = callee.sessions.getValue("u1").pc.remoteDescription.description
        assertEquals(1, Regex("m=video").findAll(applied).count())
        assertTrue(applied.contains("a=group:BUNDLE 0 1\r\n"))
        assertFalse(applied.contains("x-google-"))
        assertFalse(applied.contains("b=AS:"))
        val answer = sent("call_answer").getJSONObject("sdp").getString("sdp")
        // The answer holds exactly one audio and one video section, in that order.
        assertEquals(listOf("m=audio", "m=video"), Regex("m=\\w+").findAll(answer).map { it.value }.toList())
    }

    @Test
    fun groupRosterKeepsSelfAddsRingingPeersAndIgnoresOtherCalls() {
        // With no connection, handleSignal still updates the roster; nothing is sent in this test.
        val m = manager("u1", connected = false)
        m.handleSignal(
            JSONObject("""{"type":"call_incoming","callId":"g1","isGroup":true,"roomId":"r1","groupName":"Друзья","participants":[{"id":"u2","nick":"Боря"}]}"""),
        )
        // The roster mixes participant objects with a bare id string ("u1", the account itself),
        // and it lists one peer that is still ringing.
        m.handleSignal(
            JSONObject("""{"type":"call_roster","isGroup":true,"callId":"g1","roomId":"r1","groupName":"Друзья","participants":[{"id":"u2","nick":"Боря"},"u1"],"ringingPeers":[{"id":"u3","nick":"Вика"}]}"""),
        )
        val roster = m.state.value.participants
        // Expected order: self first, then the joined participant, then the ringing one.
        assertEquals(listOf("u1", "u2", "u3"), roster.map { it.id })
        assertTrue(roster[0].self && roster[0].connected && !roster[0].ringing)
        assertTrue(roster[2].ringing && !roster[2].connected)
        // activeGroupVoice keeps the server's own order, u2 before u1, with no ringing peers.
        assertEquals(listOf("u2", "u1"), m.activeGroupVoice("r1")!!.participants.map { it.id })

        // A roster for another callId (g2) in the same room leaves the current roster unchanged.
        m.handleSignal(JSONObject("""{"type":"call_roster","isGroup":true,"callId":"g2","roomId":"r1","participants":["u1"]}"""))
        assertEquals(roster, m.state.value.participants)
    }

    @Test
    fun selfSpeaksWhileTheMicrophoneIsLoudAndUnmuted() {
        callerOffer()
        val caller = managers.single()
        // Under the default silent recorder, half a second of polling leaves self not speaking.
        idle()
        assertFalse(caller.state.value.participants.first { it.self }.speaking)

        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInBytes / 2) {
                    // A 220 Hz sine sampled at 48 kHz with an amplitude of 16,000 out of 32,767,
                    // written as 16-bit samples at byte offset i*2; t=0 gives 0, and t near 55 (a
                    // quarter of the ~218-sample period) gives about 16,000.
                    buffer.putShort(i * 2, (sin(2 * PI * 220 * t++ / 48_000) * 16_000).toInt().toShort())
                }
                return sizeInBytes
            }
        })
        idle()
        assertTrue(caller.state.value.participants.first { it.self }.speaking)

        // Muting must silence self's speaking flag even though the source stays loud.
        caller.toggleMute()
        idle()
        assertFalse(caller.state.value.participants.first { it.self }.speaking)
    }

    /** A caller whose one-to-one call was accepted; returns the offer it sent. */
    private fun callerOffer(): String {
        val caller = manager("u1")
        // A one-to-one call to u2; the invite sent for it must name u2.
        caller.startOutgoing(VoiceCallTarget("dm1", "u2", "Боря", false, "", emptyList()))
        assertEquals("u2", sent("call_invite").getString("toUserId"))
        caller.handleSignal(JSONObject("""{"type":"call_ringing","callId":"c1","peerId":"u2","peerNick":"Боря"}"""))
        // Ringing, then accepted, as the server would send them; the caller sends its offer only
        // after that.
        caller.handleSignal(JSONObject("""{"type":"call_accepted","callId":"c1","peerId":"u2","peerNick":"Боря"}"""))
        return sent("call_offer").getJSONObject("sdp").getString("sdp")
    }

    private fun manager(selfId: String, connected: Boolean = true): VoiceCallManager {
        // Strips the trailing slash from the server's URL.
        val socket = AuraSocket(server.url("/").toString().trimEnd('/'))
        if (connected) {
            socket.connect()
            // Waits up to 5 s for the socket to open.
            val deadline = System.currentTimeMillis() + 5_000
            while (!socket.isOpen && System.currentTimeMillis() < deadline) Thread.sleep(10)
        }
        // Each manager gets its own AuraPrefs on the shared application; the identity is set
        // before any signal is handled.
        return VoiceCallManager(app, AuraPrefs(app), socket).also {
            it.updateIdentity(selfId, "Я")
            managers += it
        }
    }

    /** Runs the engine's callbacks on the main looper until a frame of this type went out. */
    private fun sent(type: String): JSONObject {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            // The looper is idled on each round so that callbacks posted to it can run and send
            // their frames.
            shadowOf(Looper.getMainLooper()).idle()
            val frame = sentFrames.poll(20, TimeUnit.MILLISECONDS) ?: continue
            // Frames of other types are dropped as they are polled, so each test must ask for
            // frames in the order the manager sends them.
            if (frame.optString("type") == type) return frame
        }
        throw AssertionError("no $type frame sent")
    }

    /** Lets the speaking monitor poll a few times. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}
