/*
 * Drives calls through MainActivity with a second account on the other end: either a Phone, which
 * runs a full VoiceCallManager on its own socket, or a bare Peer that sends and awaits raw frames.
 * start signs the screen in and waits for the session's account id. friendOf makes a direct chat,
 * so that a call can start from the chat's header. allow answers the runtime permission request by
 * feeding a granted result back to the activity. Cleanup closes the screen, then runs every
 * callback registered in closing (phones, peers, a PeerConnection), then clears the recorded audio
 * source. Tests wait on both managers' state flows and on on-screen text.
 */
package ru.privelor.app.ui.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import ru.privelor.app.AuraApplication
import ru.privelor.app.AuraScreen
import ru.privelor.app.Peer
import ru.privelor.app.StandIn
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.AuraSocket
import ru.privelor.app.data.CallForegroundService
import ru.privelor.app.data.VoiceCallManager
import ru.privelor.app.data.VoiceCallPhase
import ru.privelor.app.data.VoiceCallTarget
import ru.privelor.app.signedIn
import ru.privelor.app.waitUntil

/** The other account's phone: its own socket and VoiceCallManager, signed in as a second device is. */
private class Phone(user: AuraApi.RegisterResult.Ok) {
    private val app = RuntimeEnvironment.getApplication()
    val nick = user.account.nick
    /**
     * The account's id is learned by opening a Peer for it and closing that Peer at once.
     */
    val id = Peer(user).run { close(); id }
    val socket = AuraSocket()
    val calls = VoiceCallManager(app, AuraPrefs(app), socket)

    init {
        socket.connect()
        // The socket must be open before join, which is sent over it.
        waitUntil("the phone's socket") { socket.isOpen }
        socket.join(nick, user.account.deviceId, "telegram", inviteAuthToken = user.inviteAuthToken)
        // The manager learns its own id and nick before any call starts.
        calls.updateIdentity(id, nick)
    }

    /** Starts a call as its screen does once the microphone is allowed. */
    fun call(target: VoiceCallTarget) {
        calls.startOutgoing(target)
        // Reports the microphone as allowed straight away, as the screen does after a grant.
        calls.onMicrophonePermissionResult(true)
    }

    fun close() {
        // The manager is shut down before its socket disconnects.
        calls.shutdown()
        socket.disconnect()
    }
}

/** Calls from MainActivity against the stand-in server, with another account on the other end. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: AuraScreen
    /**
     * Cleanup callbacks for everything a test opens; close() runs them after the screen has
     * closed.
     */
    private val closing = mutableListOf<() -> Unit>()

    @After
    fun close() {
        screen.close()
        closing.forEach { it() }
        ShadowAudioRecord.clearSource()
    }

    /**
     * Read anew on each use, so it always reflects the messenger's current call manager.
     */
    private val calls get() = (app as AuraApplication).messenger().voiceCalls

    /** MainActivity signed in as [me], once its session is up; gives the account's id. */
    private fun start(me: AuraApi.RegisterResult.Ok): String {
        // Allowed before, so MainActivity's own question leaves the calls' ones alone.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen = AuraScreen.start { signedIn(it, me) }
        // waitUntil returns once the session knows the account, giving that account's id.
        return screen.waitUntil("the session") { (app as AuraApplication).messenger().state.value.me?.id }
    }

    /**
     * Defaults to a fresh account; every phone is registered for cleanup.
     */
    private fun phone(user: AuraApi.RegisterResult.Ok = StandIn.account()) = Phone(user).also { p -> closing.add { p.close() } }

    private fun peer(user: AuraApi.RegisterResult.Ok = StandIn.account()) = Peer(user).also { p -> closing.add { p.close() } }

    /** A new account that is [me]'s friend, so the two share a direct chat. */
    private fun friendOf(me: AuraApi.RegisterResult.Ok): AuraApi.RegisterResult.Ok {
        val friend = StandIn.account()
        val (mine, theirs) = Peer(me) to Peer(friend)
        mine.send("friend_request", "userId" to theirs.id)
        theirs.await("friends") { it.getJSONArray("incoming").length() == 1 }
        theirs.send("friend_accept", "userId" to mine.id)
        // The account's side waits until its dms frame lists two chats.
        mine.await("dms") { it.getJSONArray("dms").length() == 2 }
        listOf(mine, theirs).forEach { it.close() }
        return friend
    }

    /** Opens the chat with [nick] and calls from its header's phone button, as the call host then asks. */
    private fun callFromChatWith(nick: String) {
        screen.click(nick)
        screen.click("Позвонить")
        screen.waitFor("Позвонить $nick?")
        // The confirmation dialog's button shares the header button's label, so the topmost match
        // is clicked.
        screen.click("Позвонить", topmost = true)
    }

    private fun phase() = calls.state.value.phase

    /** An observer of one description step that hands on what it made. */
    private fun sdp(made: (SessionDescription) -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = made(description)
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = Unit
        override fun onSetFailure(error: String) = Unit
    }

    /** Answers the system's permission dialog, which asks for [permission] alone, with a grant. */
    private fun allow(permission: String) {
        // The permission request shows up as an activity started for a result; it must ask for
        // [permission] and nothing else.
        val asked = screen.waitUntil("a request for $permission") { shadowOf(screen.activity).nextStartedActivityForResult }
        val names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(permission), names.toList())
        shadowOf(app).grantPermissions(permission)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // The granted result is fed back to the activity under the same request intent, as the
        // system's dialog would return it.
        shadowOf(screen.activity).receiveResult(
            asked.intent,
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted),
        )
        // Lets the activity's result callbacks run before the test goes on.
        screen.idle()
    }

    /** The device's cameras: a front one and a back one. */
    private fun addCameras() {
        // Camera "0" faces front and camera "1" faces back.
        listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { i, facing ->
            val lens = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(lens).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("$i", lens)
        }
    }

    @Test
    fun voiceCallConnectsTogglesMediaAndHangsUpOnBothSides() {
        val meUser = StandIn.account(look = "discord")
        val phone = phone()
        val me = start(meUser)
        // A one-to-one call to the account signed into the screen, placed from the phone.
        phone.call(VoiceCallTarget(null, me, meUser.account.nick, false, "", emptyList()))
        screen.waitFor("Входящий звонок")
        assertTrue(screen.shows(phone.nick))
        screen.click("Принять")
        // Accepting is what makes the screen ask for the microphone.
        allow(Manifest.permission.RECORD_AUDIO)
        screen.waitUntil("both ends to connect") { true.takeIf { phase() == VoiceCallPhase.Active && phone.calls.state.value.phase == VoiceCallPhase.Active } }
        // "00:0" matches the call timer's first ten seconds.
        screen.waitFor("00:0")

        screen.click("Выключить микрофон")
        screen.waitFor("Включить микрофон")
        assertTrue(calls.state.value.muted)
        screen.click("Ещё")
        screen.click("Динамик")
        assertTrue(calls.state.value.speakerOn)

        // The account's own participant as the phone sees it, read afresh each time.
        val mine = { phone.calls.state.value.participants.first { it.id == me } }
        addCameras()
        screen.click("Камера")
        allow(Manifest.permission.CAMERA)
        screen.waitFor("Своё видео")
        // Success needs both the phone's view of the participant and a remote video track on the
        // phone for that id.
        screen.waitUntil("the phone to get the picture") { true.takeIf { mine().videoActive && phone.calls.remoteVideo(me) != null } }
        screen.click("Повернуть")
        // The cameras start on the front one, so one flip gives the back one.
        assertFalse(calls.state.value.frontCamera)
        screen.click("Выключить камеру")
        screen.waitUntil("the camera to stop") { true.takeIf { !mine().videoActive } }
        assertFalse(screen.shows("Своё видео"))

        screen.click("Экран")
        val dialog = screen.waitUntil("the screen capture dialog") { shadowOf(screen.activity).nextStartedActivityForResult }
        // The screen capture consent comes back OK, with an empty intent as its data.
        shadowOf(screen.activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent())
        screen.waitUntil("the phone to see the screen") { true.takeIf { mine().screenSharing } }
        screen.click("Остановить показ")
        screen.waitUntil("the share to stop") { true.takeIf { !mine().videoActive } }
        // The bitrate set again a while after the share began finds its track released, and the app goes on.
        val crashes = mutableListOf<Throwable>()
        // Catches exceptions thrown on the test thread while the looper runs on for two seconds;
        // the handler is removed again afterwards.
        val thread = Thread.currentThread().apply { setUncaughtExceptionHandler { _, e -> crashes += e } }
        screen.idle(2_000)
        thread.uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)

        screen.click("Завершить")
        // Hanging up must clear the call on the screen and bring the phone back to Idle.
        screen.waitUntil("both ends to hang up") { true.takeIf { !screen.shows("Завершить") && phone.calls.state.value.phase == VoiceCallPhase.Idle } }
    }

    @Test
    fun callFromTheChatHeaderIsAnswered() {
        // Granted beforehand, so calling from the header shows no permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val meUser = StandIn.account(look = "telegram")
        val phone = phone(friendOf(meUser))
        start(meUser)
        callFromChatWith(phone.nick)
        screen.waitUntil("the phone to ring") { true.takeIf { phone.calls.state.value.phase == VoiceCallPhase.Incoming } }
        phone.calls.acceptIncoming()
        screen.waitUntil("both ends to connect") { true.takeIf { phase() == VoiceCallPhase.Active && phone.calls.state.value.phase == VoiceCallPhase.Active } }
        screen.waitFor("00:0")
    }

    @Test
    fun speakerAndCameraTurnedOnWhileRingingHoldOnceAnswered() {
        // Both granted beforehand, so turning the camera on while ringing asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val meUser = StandIn.account(look = "telegram")
        val callee = peer(friendOf(meUser))
        start(meUser)
        callFromChatWith(callee.nick)
        val callId = callee.await("call_incoming").getString("callId")
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Earpiece and speaker are listed as available, so a speaker route can be picked.
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        addCameras()
        // Speaker and camera are switched on while the callee's phone is still ringing.
        calls.toggleSpeaker()
        calls.toggleCamera()
        assertTrue(calls.state.value.cameraOn)
        // The callee accepts by sending the raw frame.
        callee.send("call_accept", "callId" to callId)
        // The call is offered with the camera on, and its sound stays on the speaker.
        screen.waitUntil("the offer") { callee.frames.firstOrNull { it.optString("type") == "call_offer" } }
        // After the offer goes out, the speaker is still the communication device.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
    }

    @Test
    fun minimisedCallsBarKeepsItsTimeRunning() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val meUser = StandIn.account(look = "telegram")
        val phone = phone()
        // start returns the account's id, which becomes the target of the phone's call.
        phone.call(VoiceCallTarget(null, start(meUser), meUser.account.nick, false, "", emptyList()))
        screen.click("Принять")
        screen.waitUntil("the call to connect") { true.takeIf { phase() == VoiceCallPhase.Active } }
        screen.click("Свернуть")
        // The minimised bar's text begins with the phone's nick and " · ", followed by the running
        // time.
        val bar = { screen.texts().first { it.startsWith("${phone.nick} · ") } }
        val before = bar()
        // A second and a little more, on the wall and on the main looper's clock.
        Thread.sleep(1_100)
        screen.idle(1_000)
        assertNotEquals(before, bar())
    }

    @Test
    fun rejectedCallEndsForTheCaller() {
        val meUser = StandIn.account(look = "telegram")
        val caller = peer()
        // A bare socket invites the account; there is no call manager on that side.
        caller.send("call_invite", "toUserId" to start(meUser))
        screen.waitFor("Входящий звонок")
        screen.click("Отклонить")
        caller.await("call_peer_declined")
        // The caller hears the decline first, then an end of the call with the reason "declined".
        assertEquals("declined", caller.await("call_ended").getString("reason"))
        screen.waitUntil("the ring to stop") { true.takeIf { !screen.shows("Входящий звонок") } }
    }

    @Test
    fun unansweredCallExpiresAndIsRecordedInBothChats() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val meUser = StandIn.account(look = "telegram")
        val callee = peer(friendOf(meUser))
        start(meUser)
        callFromChatWith(callee.nick)
        // The caller's waiting label, shown while the callee does not answer.
        screen.waitFor("Вызов…")
        callee.await("call_incoming")
        // The callee never accepts, so the server ends the call with "no_answer".
        assertEquals("no_answer", callee.await("call_ended").getString("reason"))
        screen.waitUntil("the ring to stop") { true.takeIf { !screen.shows("Вызов…") } }
        assertEquals(VoiceCallPhase.Idle, phase())
        // The callee's chat gets the record from the server, and mine shows it.
        val record = callee.await("message") { it.getJSONObject("message").optString("systemKind") == "call_ended" }.getJSONObject("message")
        // The server's record names the result and the nick of the caller.
        assertEquals(listOf("no_answer", meUser.account.nick), listOf(record.getString("callResult"), record.getString("nick")))
        // The account's own chat shows the same record.
        screen.waitFor("Звонок без ответа")
    }

    @Test
    fun connectionComingUpAfterTheHangUpLeavesTheCallEnded() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val caller = peer()
        caller.send("call_invite", "toUserId" to start(StandIn.account(look = "telegram")))
        screen.click("Принять")
        // The callId comes from the caller's accepted frame.
        val callId = caller.await("call_accepted").getString("callId")
        // The caller's connection, by hand: it gets my answer only after I hang up, and then connects.
        val candidates = mutableListOf<IceCandidate>()
        // A bare factory for a peer connection built by hand on the caller's side.
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val pc = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()),
            object : PeerConnection.Observer {
                override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
                override fun onIceCandidate(candidate: IceCandidate) { candidates += candidate }
            },
        )
        closing.add { pc.close() }
        pc.addTrack(factory.createAudioTrack("mic", null), listOf("call"))
        var offer: SessionDescription? = null
        pc.createOffer(sdp { offer = it }, MediaConstraints())
        // waitUntil hands back the offer as soon as the observer has stored it.
        pc.setLocalDescription(sdp(), screen.waitUntil("the offer") { offer })
        val candidate = screen.waitUntil("a candidate") { candidates.firstOrNull() }
        // The caller's first gathered candidate is sent before its offer.
        caller.send("call_ice", "callId" to callId, "candidate" to JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid))
        caller.send("call_offer", "callId" to callId, "sdp" to JSONObject().put("type", "offer").put("sdp", offer!!.description))
        val answer = caller.await("call_answer").getJSONObject("sdp").getString("sdp")
        // The account's answer and its first candidate, read from the caller's frames.
        val mine = caller.await("call_ice").getJSONObject("candidate")
        // Hanging up before the caller applies the answer means the connection can only come up
        // after the call has ended.
        screen.click("Завершить")
        pc.setRemoteDescription(sdp(), SessionDescription(SessionDescription.Type.ANSWER, answer))
        // The candidate is added with line index 0 and its sdpMid.
        pc.addIceCandidate(IceCandidate(mine.getString("sdpMid"), 0, mine.getString("candidate")))
        screen.idle()
        // Even after the late connection, the call stays Idle and its controls stay gone.
        assertEquals(VoiceCallPhase.Idle, phase())
        assertFalse(screen.shows("Завершить"))
    }

    @Test
    fun callNotificationAcceptsMutesAndHangsUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val caller = peer()
        caller.send("call_invite", "toUserId" to start(StandIn.account(look = "discord")))
        screen.waitFor("Входящий звонок")
        // Drains every started-service intent; the call service must be among them.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.any { it.component?.className == CallForegroundService::class.java.name })
        // The controller is started with start id 1, and each tap below sends id 2.
        val controller = Robolectric.buildService(CallForegroundService::class.java).create().startCommand(0, 1)
        // Read anew on each call, since the service replaces its foreground notification as the
        // call changes.
        val notification = { shadowOf(controller.get()).lastForegroundNotification }
        fun tap(action: String) {
            // The action's saved intent is delivered as a new start command, as the system does
            // when the action is tapped.
            val intent = shadowOf(notification().actions.first { it.title.toString() == action }.actionIntent).savedIntent
            controller.get().onStartCommand(intent, 0, 2)
            screen.idle()
        }
        assertEquals(caller.nick, notification().extras.getCharSequence("android.title").toString())
        // While the call is ringing, the notification offers exactly these two actions, in this
        // order.
        assertEquals(listOf("Принять", "Отклонить"), notification().actions.map { it.title.toString() })

        tap("Принять")
        caller.await("call_accepted")
        // Waits until the notification has been rebuilt for the active call.
        screen.waitUntil("the notification of the call") { notification().actions.firstOrNull { it.title.toString() == "Выключить микрофон" } }
        tap("Выключить микрофон")
        assertTrue(calls.state.value.muted)
        screen.waitFor("Включить микрофон")
        // The notification's own tap brings a minimised call back into the open MainActivity.
        screen.click("Свернуть")
        assertTrue(calls.state.value.minimized)
        val open = shadowOf(notification().contentIntent).savedIntent
        // onNewIntent is protected on Activity, hence the reflective call that delivers the
        // notification's intent to the open activity.
        ReflectionHelpers.callInstanceMethod<Unit>(screen.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, open))
        assertFalse(calls.state.value.minimized)
        tap("Завершить")
        assertEquals("hangup", caller.await("call_ended").getString("reason"))
        assertEquals(VoiceCallPhase.Idle, phase())
        // After the hang-up, the service stopped itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun groupVoiceIsJoinedWithSpeakersAndLeft() {
        val meUser = StandIn.account(look = "telegram")
        val hostUser = StandIn.account()
        val host = Peer(hostUser)
        val member = Peer(meUser)
        host.send("create_group", "name" to "Хор")
        // The host makes a group and invites the account; the invite arrives as a chat message
        // carrying an inviteId.
        val group = host.await("group_created").getJSONObject("dm").getString("id")
        host.send("group_invite", "dmId" to group, "userId" to member.id)
        val invite = member.await("message") { it.getJSONObject("message").has("inviteId") }
        member.send("group_invite_accept", "inviteId" to invite.getJSONObject("message").getString("inviteId"))
        // The member waits until its dms frame mentions the group by name; then both setup sockets
        // are closed.
        member.await("dms") { it.toString().contains("Хор") }
        listOf(host, member).forEach { it.close() }

        val phone = phone(hostUser)
        // A group call in that group, started by the host's phone.
        phone.call(VoiceCallTarget(group, null, "", true, "Хор", emptyList()))
        // The room is already Active with only the host in it before MainActivity starts.
        waitUntil("the room to open") { phone.calls.state.value.phase == VoiceCallPhase.Active }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start(meUser)
        // The room going on when the session started came with it; the group chat's bar joins it.
        screen.click("Хор")
        screen.click("Присоединиться")
        // The account's own entry carries the "(вы)" suffix.
        screen.waitFor("${meUser.account.nick} (вы)")
        screen.waitFor(phone.nick)
        screen.waitUntil("the room to connect") { true.takeIf { phase() == VoiceCallPhase.Active && calls.state.value.participants.all { it.connected } } }

        // ShadowAudioRecord's source is set for the whole process, so the phone's manager records
        // this tone as well.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInBytes / 2) buffer.putShort(i * 2, (sin(2 * PI * 220 * t++ / 48_000) * 16_000).toInt().toShort())
                return sizeInBytes
            }
        })
        screen.waitUntil("the phone to be heard") { true.takeIf { calls.state.value.participants.first { it.id == phone.id }.speaking } }
        // Once someone is heard, the screen shows the "говорит" label.
        screen.waitFor("говорит")

        screen.click("Завершить")
        // Leaving brings the phone's roster down to the phone alone.
        screen.waitUntil("the phone to see us leave") { true.takeIf { phone.calls.state.value.participants.map { it.id } == listOf(phone.id) } }
        assertEquals(VoiceCallPhase.Idle, phase())
        // The phone stays in the room after the account leaves.
        assertEquals(VoiceCallPhase.Active, phone.calls.state.value.phase)
    }
}
