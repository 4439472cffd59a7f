// Stand-in for the app's server (not the real one), in memory: the WebSocket side that
// data/AuraSocket.kt talks to. Sessions by account, presence, and the call signalling relay for
// one-to-one calls and group voice rooms, whose start and end it records in the call's chat.
package ru.privelor.app.stub

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class AuraHub(private val store: AuraStore, private val ringTimeoutMs: Long) {
    /**
     * A call: [roomId] names the group chat of a group voice room, or the DM of a direct call;
     * [recordRoom] is the chat that keeps its records (none when the two share no chat).
     */
    private class Call(val id: String, val roomId: String?, val isGroup: Boolean, val caller: StubAccount, val recordRoom: StubDm?) {
        val active = linkedSetOf<String>()
        val ringing = linkedSetOf<String>()
        var acceptedAt = 0L
    }

    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    private val owners = mutableMapOf<WebSocket, String>()
    private val calls = linkedMapOf<String, Call>()
    private val chat = AuraChat(store, this)
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "aura-stub-ring").apply { isDaemon = true } }

    fun listener(): WebSocketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(store) { handle(webSocket, frame) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoed as 1000: some codes a client may close with (1005) can't be sent back.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(store) { drop(webSocket) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(store) { drop(webSocket) }
    }

    private fun handle(ws: WebSocket, f: JSONObject) {
        val type = f.optString("type")
        if (type == "join") return join(ws, f)
        val me = owners[ws]?.let { store.accounts[it] } ?: return send(ws, error("not_joined", "Сначала войдите"))
        when (type) {
            "presence" -> presence(me, f)
            "call_invite" -> callInvite(me, f)
            "call_accept" -> callAccept(me, f)
            "call_reject" -> callReject(me, f)
            "call_hangup" -> callHangup(me, f)
            "call_offer", "call_answer", "call_ice", "call_media_state", "call_request_offer" -> callRelay(me, f)
            else -> if (!chat.handle(me, type, f)) send(ws, error("unknown_type", "Неизвестный запрос").put("for", type))
        }
    }

    fun sendTo(userId: String, frame: JSONObject) {
        sockets[userId]?.forEach { it.send(frame.toString()) }
    }

    private fun send(ws: WebSocket, frame: JSONObject) {
        ws.send(frame.toString())
    }

    fun online(userId: String): Boolean = sockets[userId].orEmpty().isNotEmpty()

    private fun error(code: String, message: String) = obj("type" to "error", "error" to code, "message" to message)

    private fun users(ids: Collection<String>) = JSONArray(ids.mapNotNull { store.accounts[it] }.map(store::userJson))

    /** Friends and everyone who shares a chat with [a]: who sees its presence. */
    fun contactsOf(a: StubAccount): Set<String> =
        a.friends + store.dms.values.filter { a.id in it.memberIds }.flatMap { it.memberIds } - a.id

    private fun join(ws: WebSocket, f: JSONObject) {
        val me = store.byDevice(f.optString("deviceId"))
        if (me == null || f.optString("inviteAuthToken") != me.inviteAuthToken) {
            return send(ws, obj("type" to "registration_required"))
        }
        if (owners[ws] != null && owners[ws] != me.id) drop(ws)
        f.optString("preferredInterface").takeIf { it == "telegram" || it == "discord" }?.let { me.preferredInterface = it }
        f.optString("statusMode").takeIf { it.isNotBlank() }?.let { me.statusMode = it }
        val mine = sockets.getOrPut(me.id) { mutableListOf() }
        if (ws !in mine) mine += ws
        owners[ws] = me.id
        if (me.presence == "offline") {
            me.presence = "active"
            me.lastSeen = now()
            broadcastPresence(me)
        }
        val dms = chat.chatsOf(me)
        val voices = calls.values.filter { it.isGroup && dms.any { d -> d.id == it.roomId } }
        send(
            ws,
            obj(
                "type" to "ready",
                "me" to store.userJson(me),
                "friends" to users(me.friends),
                "incoming" to users(me.incoming),
                "pending" to users(me.pending),
                "dms" to JSONArray(dms.map(store::dmJson)),
                "unread" to chat.unreadOf(me),
                "preferredInterface" to me.preferredInterface,
                "lastSeen" to JSONObject(contactsOf(me).associateWith { store.accounts[it]?.lastSeen ?: 0L }),
                "activeVoiceCalls" to JSONArray(voices.map { groupFrame(null, it) }),
                // The call this account is still in on another of its sockets; blank when none.
                "liveCallId" to calls.values.firstOrNull { me.id in it.active }?.id.orEmpty(),
            ),
        )
    }

    private fun drop(ws: WebSocket) {
        val id = owners.remove(ws) ?: return
        val mine = sockets[id] ?: return
        mine.remove(ws)
        if (mine.isNotEmpty()) return
        sockets.remove(id)
        calls.values.filter { id in it.active || id in it.ringing }.forEach { leave(it, id) }
        val a = store.accounts[id] ?: return
        a.presence = "offline"
        a.lastSeen = now()
        broadcastPresence(a)
    }

    private fun presence(me: StubAccount, f: JSONObject) {
        val presence = f.optString("presence")
        if (presence != "active" && presence != "idle") return sendTo(me.id, error("invalid_presence", "Неверный статус"))
        f.optString("statusMode").takeIf { it.isNotBlank() }?.let { me.statusMode = it }
        me.presence = presence
        me.lastSeen = now()
        broadcastPresence(me)
    }

    private fun broadcastPresence(a: StubAccount) {
        val frame = obj(
            "type" to "presence",
            "userId" to a.id,
            "presence" to a.presence,
            "online" to (a.presence != "offline"),
            "lastSeen" to a.lastSeen,
            "statusMode" to a.statusMode,
        )
        contactsOf(a).forEach { sendTo(it, frame) }
    }

    // ---------- calls ----------

    private fun busy(userId: String) = calls.values.any { userId in it.active || userId in it.ringing }

    private fun people(ids: Collection<String>) =
        JSONArray(ids.mapNotNull { store.accounts[it] }.map { obj("id" to it.id, "nick" to it.nick) })

    /** A group call frame; with a null type it is the call's description in `ready`. */
    private fun groupFrame(type: String?, call: Call) = obj(
        "type" to type,
        "callId" to call.id,
        "roomId" to call.roomId,
        "isGroup" to true,
        "groupName" to store.dms[call.roomId]?.name,
        "participants" to people(call.active),
    )

    private fun directFrame(type: String, call: Call, peer: StubAccount) = obj(
        "type" to type,
        "callId" to call.id,
        "roomId" to call.roomId,
        "isGroup" to false,
        "peerId" to peer.id,
        "peerNick" to peer.nick,
    )

    private fun roster(call: Call) {
        val frame = groupFrame("call_roster", call).put("ringingPeers", people(call.ringing))
        (call.active + call.ringing).forEach { sendTo(it, frame) }
    }

    private fun callInvite(me: StubAccount, f: JSONObject) {
        if (busy(me.id)) return sendTo(me.id, error("already_in_call", "Вы уже участвуете в звонке"))
        val roomId = f.optString("roomId").ifBlank { null }
        val toUserId = f.optString("toUserId").ifBlank { null }
        val call: Call
        if (toUserId == null) {
            val room = store.dms[roomId]?.takeIf { it.isGroupChat && me.id in it.memberIds }
                ?: return sendTo(me.id, error("call_not_found", "Звонок уже завершён"))
            calls.values.firstOrNull { it.isGroup && it.roomId == room.id }?.let {
                return sendTo(me.id, groupFrame("error", it).put("error", "call_already_active").put("message", "В группе уже идёт звонок"))
            }
            call = Call(newId("call"), room.id, true, me, room)
            call.active += me.id
            call.ringing += room.memberIds.filter { it != me.id && online(it) && !busy(it) }
            calls[call.id] = call
            sendTo(me.id, groupFrame("call_ringing", call).put("ringingPeers", people(call.ringing)))
            // The one who starts a group room is in it at once.
            sendTo(me.id, groupFrame("call_accepted", call).put("role", "caller").put("peers", JSONArray()))
            call.ringing.forEach { sendTo(it, groupFrame("call_incoming", call).put("peerId", me.id).put("peerNick", me.nick)) }
            roster(call)
        } else {
            val peer = store.accounts[toUserId]?.takeIf { online(it.id) } ?: return sendTo(me.id, error("peer_offline", "Собеседник не в сети"))
            if (busy(peer.id)) return sendTo(me.id, error("peer_busy", "Собеседник уже разговаривает"))
            val shared = store.dms[roomId]?.takeIf { me.id in it.memberIds && peer.id in it.memberIds }
                ?: store.dms.values.firstOrNull { !it.isGroupChat && it.memberIds.toSet() == setOf(me.id, peer.id) }
            call = Call(newId("call"), roomId, false, me, shared)
            call.active += me.id
            call.ringing += peer.id
            calls[call.id] = call
            sendTo(me.id, directFrame("call_ringing", call, peer))
            sendTo(peer.id, directFrame("call_incoming", call, me))
        }
        call.recordRoom?.let { chat.postCall(me, it, "call_started") }
        timer.schedule({ synchronized(store) { expireRing(call) } }, ringTimeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun callAccept(me: StubAccount, f: JSONObject) {
        val call = calls[f.optString("callId")]
        // A member of the room may join a group call that is going on without having been rung.
        val mayJoin = call != null && (me.id in call.ringing || call.isGroup && store.dms[call.roomId]?.memberIds?.contains(me.id) == true)
        if (call == null || !mayJoin) return sendTo(me.id, error("call_not_found", "Звонок уже завершён").put("callId", f.optString("callId")))
        if (me.id in call.active) return
        if (!call.isGroup) {
            val caller = store.accounts.getValue(call.active.first())
            call.ringing.clear()
            call.active += me.id
            call.acceptedAt = now()
            sendTo(caller.id, directFrame("call_accepted", call, me).put("role", "caller"))
            sendTo(me.id, directFrame("call_accepted", call, caller).put("role", "callee"))
            return
        }
        val peers = people(call.active)
        call.active.forEach { sendTo(it, groupFrame("call_peer_joined", call).put("peerId", me.id).put("peerNick", me.nick)) }
        call.ringing -= me.id
        call.active += me.id
        if (call.acceptedAt == 0L) call.acceptedAt = now()
        // The newcomer makes the offers to everyone already in the room.
        sendTo(me.id, groupFrame("call_accepted", call).put("role", "joiner").put("peers", peers))
        roster(call)
    }

    private fun callReject(me: StubAccount, f: JSONObject) {
        val call = calls[f.optString("callId")]?.takeIf { me.id in it.ringing } ?: return
        call.ringing -= me.id
        if (call.isGroup) {
            call.active.forEach { sendTo(it, groupFrame("call_peer_declined", call).put("peerId", me.id)) }
            roster(call)
        } else {
            call.active.forEach { sendTo(it, directFrame("call_peer_declined", call, me)) }
            end(call, "declined")
        }
    }

    private fun callHangup(me: StubAccount, f: JSONObject) {
        val call = calls[f.optString("callId")]?.takeIf { me.id in it.active || me.id in it.ringing } ?: return
        leave(call, me.id)
    }

    /** A direct call ends when either side leaves; a group room when its last member does. */
    private fun leave(call: Call, userId: String) {
        if (!call.isGroup) return end(call, if (call.acceptedAt > 0) "hangup" else "cancelled")
        val wasActive = call.active.remove(userId)
        call.ringing -= userId
        if (call.active.isEmpty()) return end(call, "empty")
        call.active.forEach { sendTo(it, groupFrame("call_peer_left", call).put("peerId", userId)) }
        if (wasActive) sendTo(userId, groupFrame("call_left_active", call))
        roster(call)
    }

    private fun end(call: Call, reason: String) {
        calls.remove(call.id)
        val durationMs = if (call.acceptedAt > 0) now() - call.acceptedAt else 0L
        val frame = obj(
            "type" to "call_ended",
            "callId" to call.id,
            "roomId" to call.roomId,
            "isGroup" to call.isGroup,
            "reason" to reason,
            "durationMs" to durationMs,
        )
        val result = when {
            call.acceptedAt > 0 -> "answered"
            reason == "declined" -> "rejected"
            reason == "no_answer" -> "no_answer"
            else -> "cancelled"
        }
        call.recordRoom?.let { chat.postCall(call.caller, it, "call_ended", result, durationMs) }
        // Every member of a group hears of it, so none keeps offering to join.
        val members = if (call.isGroup) store.dms[call.roomId]?.memberIds.orEmpty() else emptyList()
        (call.active + call.ringing + members).forEach { sendTo(it, frame) }
    }

    private fun expireRing(call: Call) {
        if (calls[call.id] !== call || call.ringing.isEmpty()) return
        if (!call.isGroup) {
            val frame = obj("type" to "call_ring_expired", "callId" to call.id, "roomId" to call.roomId, "isGroup" to false, "participants" to people(call.active))
            (call.active + call.ringing).forEach { sendTo(it, frame) }
            return end(call, "no_answer")
        }
        val expired = call.ringing.toList()
        call.ringing.clear()
        // Those who didn't answer stop ringing but keep the room to join later.
        expired.forEach { sendTo(it, groupFrame("call_left_active", call)) }
        call.active.forEach { sendTo(it, groupFrame("call_ring_expired", call)) }
        roster(call)
    }

    /** Offers, answers, ICE and media state go to toUserId, or else to everyone else in the call. */
    private fun callRelay(me: StubAccount, f: JSONObject) {
        val type = f.optString("type")
        val call = calls[f.optString("callId")]?.takeIf { me.id in it.active || me.id in it.ringing }
        if (call == null) {
            // Late ICE or offers of an ended call are dropped; a request for an offer learns it ended.
            if (type == "call_request_offer") sendTo(me.id, error("call_not_found", "Звонок уже завершён").put("callId", f.optString("callId")))
            return
        }
        val members = call.active + call.ringing
        val to = f.optString("toUserId").ifBlank { null }
        val out = JSONObject(f.toString()).put("fromUserId", me.id)
        out.remove("toUserId")
        (if (to != null) listOf(to).filter { it in members } else members - me.id).forEach { sendTo(it, out) }
    }
}
