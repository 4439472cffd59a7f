// Stand-in for the app's server (not the real one), in memory: the messaging frames of the socket
// that data/DiscordController.kt sends (chats, history, messages and their actions, read cursors,
// typing, search, friends, groups and their invites). Every answer is computed from what the
// clients sent.
package ru.privelor.app.stub

import org.json.JSONArray
import org.json.JSONObject

class AuraChat(private val store: AuraStore, private val hub: AuraHub) {
    /** Messages of each chat, oldest first, in the JSON shape the app's optMessage reads. */
    private val rooms = mutableMapOf<String, MutableList<JSONObject>>()

    /** Read time of each member in each chat. */
    private val reads = mutableMapOf<String, MutableMap<String, Long>>()
    private val fcmTokens = mutableMapOf<String, MutableSet<String>>()

    fun handle(me: StubAccount, type: String, f: JSONObject): Boolean {
        when (type) {
            "open_room" -> openRoom(me, f)
            "leave_room", "chat_mute" -> Unit
            "history" -> history(me, f)
            "send_message" -> sendMessage(me, f)
            "edit_message" -> edit(me, f)
            "delete_message" -> delete(me, f)
            "forward_message" -> forward(me, f)
            "pin_message" -> update(me, f) { m -> pin(m, me, f.optBoolean("pinned")) }
            "react" -> update(me, f) { m -> react(m, me, f.optString("emoji")) }
            "vote_poll" -> update(me, f) { m -> vote(m, me, f.optString("optionId")) }
            "voice_played" -> update(me, f) { m -> m.optJSONObject("attachment")?.let { addOnce(it, "playedBy", me.id) } }
            "create_poll" -> createPoll(me, f)
            "read" -> read(me, f)
            "message_readers" -> readers(me, f)
            "typing" -> typing(me, f)
            "search_messages" -> search(me, f)
            "shared_media" -> room(me, f)?.let { d ->
                val media = messages(d.id).filter { it.has("attachment") }
                hub.sendTo(me.id, frame("shared_media", "roomId" to d.id, "requestId" to f.optString("requestId"), "messages" to JSONArray(media)))
            }
            "search_users" -> searchUsers(me, f)
            "search_channels" -> searchChannels(me, f)
            "friend_request" -> friendRequest(me, f)
            "friend_accept" -> friendAccept(me, f.optString("userId"))
            "friend_reject" -> friendReject(me, f.optString("userId"))
            "friend_remove" -> friendRemove(me, f.optString("userId"))
            "create_group" -> createGroup(me, f)
            "group_invite" -> groupInvite(me, f)
            "group_invite_accept", "group_invite_decline" -> inviteAnswer(me, f.optString("inviteId"), type == "group_invite_accept")
            "update_group" -> updateGroup(me, f)
            "group_leave" -> leaveGroup(me, f)
            "fcm_register" -> {
                fcmTokens.getOrPut(me.id) { mutableSetOf() } += f.optString("token")
                // No push sender stands behind this server, so it says the token is kept and push is not ready.
                hub.sendTo(me.id, frame("fcm_registered", "stored" to true, "serverReady" to false))
            }
            "fcm_unregister" -> fcmTokens[me.id]?.remove(f.optString("token"))
            else -> return false
        }
        return true
    }

    /** Chats of [me] for `ready`, with the saved-messages chat made on first use. */
    fun chatsOf(me: StubAccount): List<StubDm> {
        val savedId = "saved-${me.id}"
        if (store.dms[savedId] == null) {
            store.dms[savedId] = StubDm(savedId, "Избранное", false, me.id, mutableListOf(me.id))
        }
        return store.dms.values.filter { me.id in it.memberIds }.sortedByDescending { it.lastActivityAt }
    }

    /** Messages from others after [me]'s read time, by chat, for `ready`. */
    fun unreadOf(me: StubAccount): JSONArray = JSONArray(
        chatsOf(me).mapNotNull { d ->
            val since = reads[d.id]?.get(me.id) ?: 0L
            val count = messages(d.id).count { it.optString("userId") != me.id && it.optLong("createdAt") > since }
            if (count == 0) null else obj("channelId" to d.id, "count" to count)
        },
    )

    private fun frame(type: String, vararg pairs: Pair<String, Any?>) = obj("type" to type, *pairs)

    private fun messages(roomId: String) = rooms.getOrPut(roomId) { mutableListOf() }

    private fun room(me: StubAccount, f: JSONObject): StubDm? {
        val d = store.dms[f.optString("roomId")]
        if (d == null || me.id !in d.memberIds) {
            hub.sendTo(me.id, frame("error", "error" to "room_not_found", "message" to "Чат не найден"))
            return null
        }
        return d
    }

    private fun toMembers(d: StubDm, frame: JSONObject) = d.memberIds.forEach { hub.sendTo(it, frame) }

    private fun sendDms(userId: String) {
        val a = store.accounts[userId] ?: return
        hub.sendTo(userId, frame("dms", "dms" to JSONArray(chatsOf(a).map(store::dmJson))))
    }

    private fun sendFriends(a: StubAccount) {
        fun users(ids: Set<String>) = JSONArray(ids.mapNotNull { store.accounts[it] }.map(store::userJson))
        hub.sendTo(a.id, frame("friends", "friends" to users(a.friends), "incoming" to users(a.incoming), "pending" to users(a.pending)))
    }

    private fun page(list: List<JSONObject>, from: Int, to: Int) = JSONArray(list.subList(from.coerceAtLeast(0), to.coerceAtMost(list.size)))

    private fun openRoom(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val list = messages(d.id)
        val peerRead = reads[d.id].orEmpty().filterKeys { it != me.id }.values.maxOrNull() ?: 0L
        hub.sendTo(
            me.id,
            frame(
                "room_opened",
                "roomId" to d.id,
                "dm" to store.dmJson(d),
                "messages" to page(list, list.size - 40, list.size),
                "hasMore" to (list.size > 40),
                "members" to JSONArray(d.memberIds.mapNotNull { store.accounts[it] }.map(store::userJson)),
                "pins" to JSONArray(list.filter { it.optBoolean("pinned") }),
                "peerReadAt" to peerRead,
            ),
        )
    }

    private fun history(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val list = messages(d.id)
        val limit = f.optInt("limit", 40).coerceIn(1, 100)
        val around = f.optString("around")
        val before = f.optString("before")
        val end = when {
            around.isNotBlank() -> (list.indexOfFirst { it.optString("id") == around } + limit / 2 + 1).coerceAtLeast(0)
            before.isNotBlank() -> list.indexOfFirst { it.optString("id") == before }.let { if (it < 0) 0 else it }
            else -> list.size
        }.coerceAtMost(list.size)
        val start = (end - limit).coerceAtLeast(0)
        hub.sendTo(
            me.id,
            frame(
                "history",
                "roomId" to d.id,
                "messages" to page(list, start, end),
                "hasMore" to (start > 0),
                "around" to around.ifBlank { null },
                "prefetch" to f.optBoolean("prefetch"),
            ),
        )
    }

    private fun newMessage(me: StubAccount, d: StubDm, text: String, type: String = "chat") = obj(
        "id" to newId("m"),
        "roomId" to d.id,
        "userId" to me.id,
        "nick" to me.nick,
        "avatarUrl" to me.avatarUrl,
        "text" to text,
        "createdAt" to nextTime(),
        "type" to type,
    )

    private var lastTime = 0L

    /** Strictly increasing times, so order and read cursors never tie. */
    private fun nextTime(): Long = maxOf(now(), lastTime + 1).also { lastTime = it }

    private fun post(d: StubDm, m: JSONObject) {
        messages(d.id) += m
        d.lastActivityAt = m.optLong("createdAt")
        preview(d, m)
        toMembers(d, frame("message", "message" to m))
    }

    /** The chat list's line: the text (or the file's name) of the chat's last message, none without one. */
    private fun preview(d: StubDm, m: JSONObject?) {
        val body = m?.optString("text").orEmpty().ifBlank { m?.optJSONObject("attachment")?.optString("name").orEmpty() }
        d.lastPreview = if (m != null && d.isGroupChat) "${m.optString("nick")}: $body" else body
        d.lastPreviewAuthorId = m?.optString("userId")
    }

    /** A call's record by its [caller]: call_started, or call_ended with its result and length. */
    fun postCall(caller: StubAccount, d: StubDm, kind: String, result: String? = null, durationMs: Long = 0L) {
        val seconds = (durationMs + 500) / 1_000
        val text = when (result) {
            null -> "Звонок"
            "answered" -> "Звонок продолжительностью ${seconds / 60}:${"%02d".format(seconds % 60)}"
            "rejected" -> "Звонок отклонён"
            "no_answer" -> "Звонок без ответа"
            else -> "Звонок отменён"
        }
        post(d, newMessage(caller, d, text, "system").put("systemKind", kind).put("callResult", result).put("callDurationMs", durationMs))
    }

    private fun sendMessage(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val text = f.optString("text").trim()
        val url = f.optString("attachmentUrl")
        if (text.isEmpty() && url.isBlank()) return hub.sendTo(me.id, frame("error", "error" to "body_required", "message" to "Пустое сообщение"))
        if (text.length > 2_000) return hub.sendTo(me.id, frame("error", "error" to "body_too_long", "message" to "Слишком длинное сообщение"))
        // A resent frame (the outbox after a reconnect) gives back the message already made for it.
        val clientId = f.optString("clientId").ifBlank { null }
        messages(d.id).firstOrNull { clientId != null && it.optString("clientId") == clientId }?.let {
            return hub.sendTo(me.id, frame("message", "message" to it))
        }
        val m = newMessage(me, d, text).put("clientId", clientId).put("albumId", f.optString("albumId").ifBlank { null })
        messages(d.id).firstOrNull { it.optString("id") == f.optString("replyToId") }?.let { m.put("replyTo", replyOf(it)) }
        if (url.isNotBlank()) {
            m.put(
                "attachment",
                obj(
                    "url" to url,
                    "name" to f.optString("attachmentName"),
                    "mime" to f.optString("attachmentMime"),
                    "size" to f.optLong("attachmentSize"),
                    "voice" to f.optBoolean("attachmentVoice"),
                    "duration" to f.optDouble("attachmentDuration", 0.0),
                    "width" to f.optInt("attachmentWidth"),
                    "height" to f.optInt("attachmentHeight"),
                    "waveform" to f.optJSONArray("attachmentWaveform"),
                    "thumb" to f.optString("attachmentThumb").ifBlank { null },
                    "round" to f.optBoolean("attachmentRound"),
                    "playedBy" to JSONArray(),
                ),
            )
        }
        post(d, m)
    }

    private fun replyOf(m: JSONObject) = obj(
        "id" to m.optString("id"),
        "userId" to m.optString("userId"),
        "nick" to m.optString("nick"),
        "avatarUrl" to m.opt("avatarUrl"),
        "text" to m.optString("text"),
        "attachment" to m.optJSONObject("attachment")?.let { obj("url" to it.optString("url"), "mime" to it.optString("mime"), "name" to it.optString("name")) },
    )

    private fun find(d: StubDm, id: String) = messages(d.id).firstOrNull { it.optString("id") == id }

    /** Changes one message of the chat and sends it to its members. */
    private fun update(me: StubAccount, f: JSONObject, change: (JSONObject) -> Unit) {
        val d = room(me, f) ?: return
        val m = find(d, f.optString("messageId")) ?: return hub.sendTo(me.id, frame("error", "error" to "message_not_found", "message" to "Сообщение не найдено"))
        change(m)
        toMembers(d, frame("message_updated", "message" to m))
    }

    private fun edit(me: StubAccount, f: JSONObject) {
        val text = f.optString("text").trim()
        update(me, f) { m ->
            if (m.optString("userId") != me.id || text.isEmpty()) return@update
            m.put("text", text.take(2_000)).put("editedAt", nextTime())
            room(me, f)?.takeIf { messages(it.id).lastOrNull() === m }?.let { preview(it, m) }
        }
    }

    private fun delete(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val m = find(d, f.optString("messageId")) ?: return
        if (m.optString("userId") != me.id && d.ownerId != me.id) return hub.sendTo(me.id, frame("error", "error" to "forbidden", "message" to "Нельзя удалить чужое сообщение"))
        val list = messages(d.id)
        list.remove(m)
        list.forEach { other -> other.optJSONObject("replyTo")?.takeIf { it.optString("id") == m.optString("id") }?.put("deleted", true) }
        preview(d, list.lastOrNull())
        toMembers(d, frame("message_deleted", "roomId" to d.id, "messageId" to m.optString("id")))
    }

    private fun forward(me: StubAccount, f: JSONObject) {
        val from = store.dms[f.optString("fromRoomId")]?.takeIf { me.id in it.memberIds }
        val to = store.dms[f.optString("toRoomId")]?.takeIf { me.id in it.memberIds }
        val src = from?.let { find(it, f.optString("messageId")) }
        if (to == null || src == null) return hub.sendTo(me.id, frame("error", "error" to "message_not_found", "message" to "Сообщение не найдено"))
        val m = newMessage(me, to, "").put(
            "forwardedFrom",
            obj(
                "userId" to src.optString("userId"),
                "nick" to src.optString("nick"),
                "avatarUrl" to src.opt("avatarUrl"),
                "text" to src.optString("text"),
                "createdAt" to src.optLong("createdAt"),
                "roomId" to from.id,
                "hasAttachment" to src.has("attachment"),
            ),
        )
        src.optJSONObject("attachment")?.let { m.put("attachment", JSONObject(it.toString())) }
        post(to, m)
    }

    private fun pin(m: JSONObject, me: StubAccount, pinned: Boolean) {
        m.put("pinned", pinned)
        if (pinned) m.put("pinnedAt", nextTime()).put("pinnedBy", me.id) else m.remove("pinnedAt").also { m.remove("pinnedBy") }
    }

    private fun react(m: JSONObject, me: StubAccount, emoji: String) {
        if (emoji.isBlank()) return
        val all = m.optJSONObject("reactions") ?: JSONObject().also { m.put("reactions", it) }
        val ids = all.optJSONArray(emoji)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        val next = if (me.id in ids) ids - me.id else ids + me.id
        if (next.isEmpty()) all.remove(emoji) else all.put(emoji, JSONArray(next))
    }

    private fun addOnce(o: JSONObject, key: String, id: String) {
        val arr = o.optJSONArray(key) ?: JSONArray().also { o.put(key, it) }
        if ((0 until arr.length()).none { arr.optString(it) == id }) arr.put(id)
    }

    /** One vote per member: choosing another option moves it, choosing the same one takes it back. */
    private fun vote(m: JSONObject, me: StubAccount, optionId: String) {
        val poll = m.optJSONObject("poll") ?: return
        if (poll.optLong("endsAt") in 1..now()) return
        val options = poll.optJSONArray("options") ?: return
        for (i in 0 until options.length()) {
            val o = options.getJSONObject(i)
            val voters = o.optJSONArray("voterIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            val had = me.id in voters
            val next = if (o.optString("id") == optionId && !had) voters + me.id else voters - me.id
            o.put("voterIds", JSONArray(next))
        }
    }

    private fun createPoll(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val question = f.optString("question").trim()
        val texts = f.optJSONArray("options")?.let { a -> (0 until a.length()).map { a.optString(it).trim() } }.orEmpty().filter { it.isNotEmpty() }
        if (question.isEmpty() || texts.size < 2) return hub.sendTo(me.id, frame("error", "error" to "poll_invalid", "message" to "Нужен вопрос и два варианта"))
        val created = nextTime()
        val duration = f.optLong("durationSec")
        val poll = obj(
            "question" to question,
            "options" to JSONArray(texts.mapIndexed { i, t -> obj("id" to "opt-$i", "text" to t, "voterIds" to JSONArray()) }),
            "createdAt" to created,
            "endsAt" to if (duration > 0) created + duration * 1_000 else 0L,
        )
        post(d, newMessage(me, d, "", "poll").put("poll", poll))
    }

    private fun read(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val at = f.optLong("readAt").takeIf { it > 0 } ?: find(d, f.optString("messageId"))?.optLong("createdAt") ?: return
        val byUser = reads.getOrPut(d.id) { mutableMapOf() }
        if (at <= (byUser[me.id] ?: 0L)) return
        byUser[me.id] = at
        toMembers(d, frame("read", "roomId" to d.id, "userId" to me.id, "readAt" to at))
    }

    private fun readers(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val m = find(d, f.optString("messageId"))
        val list = if (m == null) emptyList() else reads[d.id].orEmpty()
            .filter { (id, at) -> id != m.optString("userId") && at >= m.optLong("createdAt") }
            .mapNotNull { (id, at) -> store.accounts[id]?.let { a -> obj("id" to a.id, "nick" to a.nick, "avatarUrl" to a.avatarUrl, "readAt" to at) } }
        hub.sendTo(
            me.id,
            frame("message_readers", "messageId" to f.optString("messageId"), "readers" to JSONArray(list), "error" to if (m == null) "Сообщение не найдено" else null),
        )
    }

    private fun typing(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val out = frame("typing", "roomId" to d.id, "userId" to me.id, "nick" to me.nick, "kind" to f.optString("kind", "typing"), "active" to f.optBoolean("active"))
        d.memberIds.filter { it != me.id }.forEach { hub.sendTo(it, out) }
    }

    /** "newest" orders hits by time; "best" by how often the words occur, then by time. */
    private fun search(me: StubAccount, f: JSONObject) {
        val d = room(me, f) ?: return
        val words = f.optString("query").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        fun score(m: JSONObject) = words.sumOf { w -> m.optString("text").lowercase().windowed(w.length).count { it == w } }
        val hits = messages(d.id).filter { m -> words.isNotEmpty() && words.all { m.optString("text").contains(it, ignoreCase = true) } }
        val sorted = if (f.optString("sort") == "best") hits.sortedWith(compareByDescending<JSONObject> { score(it) }.thenByDescending { it.optLong("createdAt") })
        else hits.sortedByDescending { it.optLong("createdAt") }
        hub.sendTo(
            me.id,
            frame("search_results", "requestId" to f.optString("requestId"), "roomId" to d.id, "hits" to JSONArray(sorted.take(f.optInt("limit", 100))), "total" to hits.size),
        )
    }

    private fun searchUsers(me: StubAccount, f: JSONObject) {
        val q = f.optString("query").trim()
        val found = store.accounts.values.filter { it.id != me.id && q.isNotEmpty() && it.nick.contains(q, ignoreCase = true) }.take(20)
        hub.sendTo(me.id, frame("user_search", "query" to q, "scope" to f.optString("scope"), "users" to JSONArray(found.map(store::userJson))))
    }

    private fun searchChannels(me: StubAccount, f: JSONObject) {
        val q = f.optString("query").trim()
        val found = chatsOf(me).filter { it.isGroupChat && q.isNotEmpty() && it.name.contains(q, ignoreCase = true) }
        hub.sendTo(me.id, frame("channel_search", "query" to q, "channels" to JSONArray(found.map { obj("id" to it.id, "name" to it.name, "isOfficial" to false) })))
    }

    private fun friendRequest(me: StubAccount, f: JSONObject) {
        val nick = f.optString("nick").trim()
        val target = store.accounts[f.optString("userId")] ?: store.accounts.values.firstOrNull { nick.isNotEmpty() && it.nick.equals(nick, ignoreCase = true) }
        fun refuse(text: String) = hub.sendTo(me.id, frame("friend_request_result", "ok" to false, "message" to text))
        when {
            target == null -> return refuse("Пользователь не найден")
            target.id == me.id -> return refuse("Нельзя добавить себя")
            target.id in me.friends -> return refuse("Вы уже друзья")
            target.id in me.pending -> return refuse("Заявка уже отправлена")
            target.id in me.incoming -> return friendAccept(me, target.id)
        }
        me.pending += target.id
        target.incoming += me.id
        hub.sendTo(me.id, frame("friend_request_result", "ok" to true, "user" to store.userJson(target)))
        sendFriends(me)
        sendFriends(target)
    }

    /** Friends get their direct chat at once. */
    private fun friendAccept(me: StubAccount, userId: String) {
        val other = store.accounts[userId]?.takeIf { it.id in me.incoming } ?: return
        me.incoming -= other.id
        other.pending -= me.id
        me.friends += other.id
        other.friends += me.id
        directChat(me, other)
        listOf(me, other).forEach { sendFriends(it); sendDms(it.id) }
    }

    private fun friendReject(me: StubAccount, userId: String) {
        val other = store.accounts[userId] ?: return
        me.incoming -= other.id
        me.pending -= other.id
        other.incoming -= me.id
        other.pending -= me.id
        listOf(me, other).forEach(::sendFriends)
    }

    private fun friendRemove(me: StubAccount, userId: String) {
        val other = store.accounts[userId] ?: return
        me.friends -= other.id
        other.friends -= me.id
        listOf(me, other).forEach(::sendFriends)
    }

    private fun directChat(a: StubAccount, b: StubAccount): StubDm =
        store.dms.values.firstOrNull { !it.isGroupChat && it.memberIds.toSet() == setOf(a.id, b.id) }
            ?: StubDm(newId("dm-"), "", false, null, mutableListOf(a.id, b.id)).also { store.dms[it.id] = it }

    private fun createGroup(me: StubAccount, f: JSONObject) {
        val name = f.optString("name").trim().take(64)
        if (name.isEmpty()) return hub.sendTo(me.id, frame("error", "error" to "name_required", "message" to "Нужно название"))
        val d = StubDm(newId("g-"), name, true, me.id, mutableListOf(me.id))
        d.avatarUrl = storeAvatar(d.id, f.optString("avatar"))
        store.dms[d.id] = d
        hub.sendTo(me.id, frame("group_created", "dm" to store.dmJson(d)))
        sendDms(me.id)
    }

    private fun storeAvatar(id: String, dataUrl: String): String? =
        decodeDataUrl(dataUrl)?.let { (mime, bytes) -> store.put("groups/$id-${now()}.${extensionOf(mime)}", bytes, mime) }

    /** The invite is a message in the direct chat of inviter and invitee. */
    private fun groupInvite(me: StubAccount, f: JSONObject) {
        val group = store.dms[f.optString("dmId")]?.takeIf { it.isGroupChat && me.id in it.memberIds }
        val invitee = store.accounts[f.optString("userId")]
        if (group == null || invitee == null) return hub.sendTo(me.id, frame("error", "error" to "invite_failed", "message" to "Не удалось пригласить"))
        if (invitee.id in group.memberIds) return hub.sendTo(me.id, frame("error", "error" to "already_member", "message" to "Уже в группе"))
        val chat = directChat(me, invitee)
        val m = newMessage(me, chat, "Приглашение в группу «${group.name}»", "group_invite").put("inviteId", newId("inv"))
            .put("dmId", group.id).put("groupName", group.name).put("groupAvatarUrl", group.avatarUrl).put("memberCount", group.memberIds.size)
            .put("inviterId", me.id).put("inviterNick", me.nick).put("inviteeId", invitee.id).put("inviteeNick", invitee.nick).put("status", "pending")
        listOf(me, invitee).forEach { sendDms(it.id) }
        post(chat, m)
    }

    private fun inviteAnswer(me: StubAccount, inviteId: String, accept: Boolean) {
        val (chat, m) = rooms.entries.firstNotNullOfOrNull { (roomId, list) ->
            list.firstOrNull { it.optString("inviteId") == inviteId }?.let { store.dms[roomId] to it }
        } ?: return hub.sendTo(me.id, frame("error", "error" to "invite_not_found", "message" to "Приглашение не найдено"))
        if (chat == null || m.optString("inviteeId") != me.id || m.optString("status") != "pending") return
        m.put("status", if (accept) "accepted" else "declined")
        toMembers(chat, frame("message_updated", "message" to m))
        val group = store.dms[m.optString("dmId")] ?: return
        if (!accept) return
        group.memberIds += me.id
        post(group, newMessage(me, group, "${me.nick} присоединяется к группе", "system").put("systemKind", "member_joined"))
        group.memberIds.forEach(::sendDms)
    }

    private fun leaveGroup(me: StubAccount, f: JSONObject) {
        val d = store.dms[f.optString("dmId")]?.takeIf { it.isGroupChat && me.id in it.memberIds } ?: return
        d.memberIds -= me.id
        post(d, newMessage(me, d, "${me.nick} покидает группу", "system"))
        sendDms(me.id)
        d.memberIds.forEach(::sendDms)
    }

    private fun updateGroup(me: StubAccount, f: JSONObject) {
        val d = store.dms[f.optString("dmId")]?.takeIf { it.isGroupChat && me.id in it.memberIds } ?: return
        f.optString("name").trim().takeIf { it.isNotEmpty() }?.let { d.name = it.take(64) }
        if (f.has("avatar")) d.avatarUrl = storeAvatar(d.id, f.optString("avatar"))
        d.memberIds.forEach(::sendDms)
    }
}
