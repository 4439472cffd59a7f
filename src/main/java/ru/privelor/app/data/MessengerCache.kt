/*
 * Persists the messenger's local state as JSON strings in the private "aura" SharedPreferences
 * file: the current user, the DM list, friends, per-room message feeds, per-peer read times and
 * last-seen times. Each load method parses its key on demand and returns an empty result when the
 * key is absent or its JSON fails to parse; for the current user it instead builds a profile from
 * AuraPrefs. Message feeds work differently: the parsed JSON tree and the exact string it came
 * from are held in memory under messagesLock, so repeated reads skip reparsing, and saveMessages
 * edits that tree in place, trims it and writes it back. Writes use apply(), so disk persistence
 * is asynchronous.
 */
package ru.privelor.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object MessengerCache {
    private const val KEY_ME = "aura_cache_me"
    private const val KEY_DMS = "aura_cache_dms"
    private const val KEY_FRIENDS = "aura_cache_friends"
    private const val KEY_MESSAGES = "aura_cache_messages"
    /** Ключи с префиксом `dm-` здесь не хранятся и не читаются. */
    private const val KEY_PEER_READ = "aura_cache_peer_read_v4"
    private const val KEY_LAST_SEEN = "aura_cache_last_seen"

    /**
     * Returns ids mapped to positive timestamps in the order keys() yields them; a blank or
     * unparseable string gives an empty map, and blank ids or values that optEpochMs reports as
     * zero or less are dropped.
     */
    fun loadLastSeen(prefs: AuraPrefs): Map<String, Long> {
        val raw = prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
            .getString(KEY_LAST_SEEN, null)
        if (raw.isNullOrBlank()) return emptyMap()
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val out = linkedMapOf<String, Long>()
        for (id in root.keys()) {
            if (id.isBlank()) continue
            val t = root.optEpochMs(id)
            if (t > 0L) out[id] = t
        }
        return out
    }

    /**
     * Rewrites the whole last-seen entry from the map, so ids missing from it are removed; blank
     * ids and non-positive times are skipped, matching what loadLastSeen would drop anyway.
     */
    fun saveLastSeen(prefs: AuraPrefs, map: Map<String, Long>) {
        val root = JSONObject()
        for ((id, t) in map) {
            if (id.isBlank() || t <= 0L) continue
            root.put(id, t)
        }
        prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_SEEN, root.toString())
            .apply()
    }

    /**
     * Result of load; every field defaults to empty, so a missing cache still produces a usable
     * value.
     */
    data class Snapshot(
        val me: AuraUser? = null,
        val dms: List<AuraDm> = emptyList(),
        val friends: List<AuraUser> = emptyList()
    )

    /** Чтение снимка из SharedPreferences. */
    fun load(prefs: AuraPrefs): Snapshot {
        val sp = prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
        /**
         * A stored user that fails to parse or lacks id or nick gives null, which falls through to
         * bootstrapMe just like an absent key.
         */
        val me = sp.getString(KEY_ME, null)?.let { raw ->
            runCatching { JSONObject(raw).let(::parseUser) }.getOrNull()
        } ?: bootstrapMe(prefs)
        /**
         * Each list is decoded on its own, so a corrupt DM list does not discard friends; either
         * one becomes empty on failure.
         */
        val dms = sp.getString(KEY_DMS, null)?.let { raw ->
            runCatching { parseDms(JSONArray(raw)) }.getOrNull()
        }.orEmpty()
        val friends = sp.getString(KEY_FRIENDS, null)?.let { raw ->
            runCatching { parseUsers(JSONArray(raw)) }.getOrNull()
        }.orEmpty()
        return Snapshot(me = me, dms = dms, friends = friends)
    }

    fun save(
        prefs: AuraPrefs,
        me: AuraUser?,
        dms: List<AuraDm>,
        friends: List<AuraUser>
    ) {
        val sp = prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
        sp.edit().apply {
            // With me null, KEY_ME keeps its previous value, while DMs and friends are always
            // overwritten. The nick is mirrored into AuraPrefs. The avatar is mirrored only when
            // it does not start with "http" in any letter case, so values beginning with "HTTPS"
            // are never copied into avatarUri either.
            if (me != null) {
                putString(KEY_ME, userJson(me).toString())
                prefs.nick = me.nick
                val avatar = me.resolvedAvatar()
                    ?.takeIf { !it.startsWith("http", true) }
                if (avatar != null) prefs.avatarUri = avatar
            }
            putString(KEY_DMS, dmsJson(dms).toString())
            putString(KEY_FRIENDS, usersJson(friends).toString())
            apply()
        }
    }

    /** Кэш ленты сообщений по комнате (`room-*` / `dm-*`). */
    /** Кэш ленты: JSON-дерево держим в памяти, не парсим весь cache на каждый save. */
    private val messagesLock = Any()
    /**
     * Both fields are read and written only inside synchronized(messagesLock); messagesRaw is the
     * exact string messagesRoot was parsed from and is used to detect whether the stored value
     * changed.
     */
    private var messagesRoot: JSONObject? = null
    private var messagesRaw: String? = null

    /** Прогреть JSON-кэш ленты. */
    fun warmupMessages(prefs: AuraPrefs) {
        // Parses and caches the feed tree ahead of time, so the first loadMessages call does not
        // pay for a full parse.
        messagesRoot(prefs)
    }

    private fun messagesRoot(prefs: AuraPrefs): JSONObject? {
        synchronized(messagesLock) {
            val app = prefs.appContext
            val sp = app.getSharedPreferences("aura", Context.MODE_PRIVATE)
            val raw = sp.getString(KEY_MESSAGES, null)
            // Absent or blank storage clears the in-memory copy too, so a removal of the key is
            // not masked by a stale tree.
            if (raw.isNullOrBlank()) {
                messagesRoot = null
                messagesRaw = null
                return null
            }
            // The cached tree is reused only when the stored string is identical to the last one
            // parsed and that parse succeeded. After a failed parse messagesRoot is null, so the
            // same corrupt string is reparsed on every call and null is returned again.
            if (raw == messagesRaw && messagesRoot != null) return messagesRoot
            val root = runCatching { JSONObject(raw) }.getOrNull()
            messagesRaw = raw
            messagesRoot = root
            return root
        }
    }

    fun loadMessages(prefs: AuraPrefs, roomId: String): List<AuraMessage> {
        if (roomId.isBlank()) return emptyList()
        // messagesRoot takes the same lock again; JVM monitors are reentrant, so the nesting is
        // allowed. The lock is held while parsing, so saveMessages cannot mutate the shared tree
        // mid-read.
        return synchronized(messagesLock) {
            val root = messagesRoot(prefs) ?: return emptyList()
            val arr = root.optJSONArray(roomId) ?: return emptyList()
            parseMessages(arr)
        }
    }

    /**
     * Uses the same parse-and-filter path as loadLastSeen, but under a separate key that
     * clearMessagesCache also removes and messagesStorageBytes counts. A null key and a blank one
     * both return an empty map.
     */
    fun loadPeerReadAt(prefs: AuraPrefs): Map<String, Long> {
        val raw = prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
            .getString(KEY_PEER_READ, null) ?: return emptyMap()
        if (raw.isBlank()) return emptyMap()
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val out = mutableMapOf<String, Long>()
        for (key in root.keys()) {
            if (key.isBlank() || key.startsWith("dm-")) continue
            val t = root.optEpochMs(key)
            if (t > 0L) out[key] = t
        }
        return out
    }

    /**
     * Rewrites the whole entry; the filter matches loadPeerReadAt, so a save followed by a load
     * drops exactly the same keys.
     */
    fun savePeerReadAt(prefs: AuraPrefs, map: Map<String, Long>) {
        val root = JSONObject()
        for ((userId, at) in map) {
            if (userId.isBlank() || userId.startsWith("dm-") || at <= 0L) continue
            root.put(userId, at)
        }
        prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PEER_READ, root.toString())
            .apply()
    }

    fun saveMessages(prefs: AuraPrefs, roomId: String, messages: List<AuraMessage>) {
        if (roomId.isBlank()) return
        val sp = prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
        synchronized(messagesLock) {
            // A missing or corrupt stored feed starts from an empty object, so a corrupt string is
            // replaced by one holding only this room; put replaces the room's previous list
            // entirely.
            val root = messagesRoot(prefs) ?: JSONObject()
            root.put(roomId, messagesJson(trimMessagesKeepingReplyTargets(messages)))
            // Removal follows the order that keys() returns: dropLast(MAX_ROOMS) keeps the last
            // MAX_ROOMS keys. With 41 rooms, the first key is removed.
            if (root.length() > MAX_ROOMS) {
                val keys = root.keys().asSequence().toList()
                for (key in keys.dropLast(MAX_ROOMS)) root.remove(key)
            }
            val encoded = root.toString()
            // Storing encoded as messagesRaw matches what apply() places in the in-memory
            // SharedPreferences at once, so the next messagesRoot call finds the strings equal and
            // reuses this tree instead of reparsing.
            messagesRoot = root
            messagesRaw = encoded
            sp.edit().putString(KEY_MESSAGES, encoded).apply()
        }
    }

    /**
     * Sums the UTF-8 byte lengths of the feed and peer-read strings, counting an absent key as 0.
     * For example, a feed string "ab" and a peer-read string "я" give 2 + 2 = 4. Other keys in the
     * file are not counted.
     */
    fun messagesStorageBytes(prefs: AuraPrefs): Long {
        val sp = prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
        val cache = sp.getString(KEY_MESSAGES, null)?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L
        val read = sp.getString(KEY_PEER_READ, null)?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L
        return cache + read
    }

    fun clearMessagesCache(prefs: AuraPrefs) {
        val sp = prefs.appContext.getSharedPreferences("aura", Context.MODE_PRIVATE)
        // Memory and storage are cleared under the lock, so a concurrent saveMessages cannot write
        // the old tree back between the two steps. The profile, DM, friend and last-seen keys are
        // left intact.
        synchronized(messagesLock) {
            messagesRoot = null
            messagesRaw = null
            sp.edit()
                .remove(KEY_MESSAGES)
                .remove(KEY_PEER_READ)
                .apply()
        }
    }

    /**
     * Keeps the last MAX_MESSAGES_PER_ROOM messages plus any older message that a kept message
     * replies to, unless that reply is marked deleted. With 450 messages the tail holds positions
     * 50 to 449; if one of them replies to position 10, that message is added back and 401 are
     * returned, ordered by createdAt. Replies whose target is absent from the whole list add
     * nothing.
     */
    private fun trimMessagesKeepingReplyTargets(messages: List<AuraMessage>): List<AuraMessage> {
        if (messages.size <= MAX_MESSAGES_PER_ROOM) return messages
        val tail = messages.takeLast(MAX_MESSAGES_PER_ROOM)
        val tailIds = HashSet<String>(tail.size * 2)
        for (m in tail) tailIds.add(m.id)
        val missingTargetIds = tail
            .mapNotNull { m ->
                val id = m.replyTo?.id
                // Blank target ids, and targets already in the tail, need no pinning.
                if (id.isNullOrBlank() || tailIds.contains(id)) return@mapNotNull null
                id.takeIf { m.replyTo?.deleted != true }
            }
            .toSet()
        // With nothing to pin, the tail is returned in its original order without sorting.
        if (missingTargetIds.isEmpty()) return tail
        val pinnedTargets = mutableListOf<AuraMessage>()
        for (m in messages) {
            if (missingTargetIds.contains(m.id)) pinnedTargets.add(m)
        }
        // distinctBy keeps the first occurrence of each id. sortedBy is stable, so messages with
        // equal createdAt keep their relative order, with pinned targets ahead of tail messages.
        return if (pinnedTargets.isEmpty()) tail else (pinnedTargets + tail)
            .distinctBy { it.id }
            .sortedBy { it.createdAt }
    }

    /**
     * Builds an offline profile for this device from AuraPrefs when no user is cached; a nick that
     * is blank after trimming gives null. The avatar falls back to the raw avatarUri when
     * AvatarStore.displayUrl returns null.
     */
    private fun bootstrapMe(prefs: AuraPrefs): AuraUser? {
        val nick = prefs.nick?.trim().orEmpty()
        if (nick.isBlank()) return null
        return AuraUser(
            id = prefs.deviceId,
            nick = nick,
            avatarUrl = AvatarStore.displayUrl(prefs.appContext, prefs.deviceId, prefs.avatarUri)
                ?: prefs.avatarUri,
            bannerColor = prefs.bannerColor,
            presence = "offline",
            online = false
        )
    }

    /**
     * org.json removes a key when put receives a null value, so null fields are absent from the
     * stored object. parseUser's optString then reads them back as empty strings, and as null
     * where takeIf is applied.
     */
    private fun userJson(u: AuraUser): JSONObject =
        JSONObject()
            .put("id", u.id)
            .put("nick", u.nick)
            .put("publicId", u.publicId)
            .put("avatarUrl", u.avatarUrl)
            .put("bio", u.bio)
            .put("bannerColor", u.bannerColor)
            .put("presence", u.presence)
            .put("online", u.online)
            .put("createdAt", u.createdAt)
            .put("lastSeen", u.lastSeen)

    /**
     * Cap on rooms kept in the feed JSON; saveMessages removes keys beyond it after each write.
     */
    private const val MAX_ROOMS = 40
    /** Сколько последних сообщений комнаты хранится на диске (плюс недостающие цели ответов). */
    private const val MAX_MESSAGES_PER_ROOM = 400

    private fun parseUser(o: JSONObject): AuraUser? {
        // id and nick are both required; an object missing either gives null, and parseUsers skips
        // it.
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
        val nick = o.optString("nick").takeIf { it.isNotBlank() } ?: return null
        return AuraUser(
            id = id,
            nick = nick,
            publicId = o.optString("publicId"),
            avatarUrl = o.optString("avatarUrl").takeIf { it.isNotBlank() },
            bio = o.optString("bio"),
            bannerColor = o.optString("bannerColor").takeIf { it.isNotBlank() },
            presence = o.optString("presence", "offline"),
            online = o.optBoolean("online", false),
            createdAt = o.optLong("createdAt", 0L),
            lastSeen = o.optEpochMs("lastSeen")
        )
    }

    private fun usersJson(users: List<AuraUser>): JSONArray =
        JSONArray().also { a -> users.forEach { a.put(userJson(it)) } }

    /**
     * Entries that are not objects or that parseUser rejects are dropped, so the result may be
     * shorter than arr.
     */
    private fun parseUsers(arr: JSONArray): List<AuraUser> =
        (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::parseUser) }

    private fun dmJson(dm: AuraDm): JSONObject =
        JSONObject()
            .put("id", dm.id)
            .put("name", dm.name)
            .put("channelId", dm.channelId)
            .put("avatarUrl", dm.avatarUrl)
            .put("isGroupChat", dm.isGroupChat)
            .put("isOfficial", dm.isOfficial)
            .put("isSaved", dm.isSaved)
            .put("ownerId", dm.ownerId)
            .put("memberIds", JSONArray(dm.memberIds))
            .put("members", usersJson(dm.members))
            .put("lastPreview", dm.lastPreview)
            .put("lastPreviewBody", dm.lastPreviewBody)
            .put("lastPreviewAuthorId", dm.lastPreviewAuthorId)
            .put("lastActivityAt", dm.lastActivityAt)
            .put("dormant", dm.dormant)

    private fun dmsJson(dms: List<AuraDm>): JSONArray =
        JSONArray().also { a -> dms.forEach { a.put(dmJson(it)) } }

    private fun parseDms(arr: JSONArray): List<AuraDm> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries that are not objects or have a blank id are skipped.
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Blank member ids are dropped.
            val memberIds = o.optJSONArray("memberIds")?.let { ids ->
                (0 until ids.length()).mapNotNull { j -> ids.optString(j).takeIf { it.isNotBlank() } }
            }.orEmpty()
            AuraDm(
                id = id,
                name = o.optString("name"),
                channelId = o.optString("channelId").takeIf { it.isNotBlank() },
                avatarUrl = o.optString("avatarUrl").takeIf { it.isNotBlank() },
                isGroupChat = o.optBoolean("isGroupChat", false),
                isOfficial = o.optBoolean("isOfficial", false),
                isSaved = o.optBoolean("isSaved", false) || id.startsWith("saved-"),
                ownerId = o.optString("ownerId").takeIf { it.isNotBlank() },
                memberIds = memberIds,
                members = o.optJSONArray("members")?.let(::parseUsers).orEmpty(),
                lastPreview = o.optString("lastPreview"),
                lastPreviewBody = o.optString("lastPreviewBody"),
                lastPreviewAuthorId = o.optString("lastPreviewAuthorId").takeIf { it.isNotBlank() },
                lastActivityAt = o.optLong("lastActivityAt", 0L),
                dormant = o.optBoolean("dormant", false)
            )
        }

    /** Необязательные поля пишутся только если они заданы и не пустые. */
    private fun messageJson(m: AuraMessage): JSONObject {
        // The base fields are written unconditionally, so a null value simply leaves its key out.
        val o = JSONObject()
            .put("id", m.id)
            .put("roomId", m.roomId)
            .put("userId", m.userId)
            .put("nick", m.nick)
            .put("avatarUrl", m.avatarUrl)
            .put("text", m.text)
            .put("createdAt", m.createdAt)
            .put("editedAt", m.editedAt)
            .put("updatedAt", m.updatedAt)
            .put("type", m.type)
        // Reactions are always written, as an object mapping each emoji to an array of user ids,
        // and stay empty when there are none.
        val reactions = JSONObject()
        for ((emoji, userIds) in m.reactions) reactions.put(emoji, JSONArray(userIds))
        o.put("reactions", reactions)
        m.systemKind?.takeIf { it.isNotBlank() }?.let { o.put("systemKind", it) }
        m.callResult?.takeIf { it.isNotBlank() }?.let { o.put("callResult", it) }
        if (m.callDurationMs > 0L) o.put("callDurationMs", m.callDurationMs)
        m.callDurationText?.takeIf { it.isNotBlank() }?.let { o.put("callDurationText", it) }
        m.inviteId?.takeIf { it.isNotBlank() }?.let { o.put("inviteId", it) }
        // inviteGroupDmId is stored under "dmId" and inviteStatus under "status", so these JSON
        // names differ from the property names.
        m.inviteGroupDmId?.takeIf { it.isNotBlank() }?.let { o.put("dmId", it) }
        m.groupName?.takeIf { it.isNotBlank() }?.let { o.put("groupName", it) }
        m.groupAvatarUrl?.takeIf { it.isNotBlank() }?.let { o.put("groupAvatarUrl", it) }
        if (m.memberCount > 0) o.put("memberCount", m.memberCount)
        m.inviterId?.takeIf { it.isNotBlank() }?.let { o.put("inviterId", it) }
        m.inviteeId?.takeIf { it.isNotBlank() }?.let { o.put("inviteeId", it) }
        m.inviteeNick?.takeIf { it.isNotBlank() }?.let { o.put("inviteeNick", it) }
        m.inviterNick?.takeIf { it.isNotBlank() }?.let { o.put("inviterNick", it) }
        m.inviteStatus?.takeIf { it.isNotBlank() }?.let { o.put("status", it) }
        m.forwardedFrom?.let { f ->
            o.put(
                "forwardedFrom",
                JSONObject()
                    .put("userId", f.userId)
                    .put("nick", f.nick)
                    .put("avatarUrl", f.avatarUrl)
                    .put("text", f.text)
                    .put("createdAt", f.createdAt)
                    .put("roomId", f.roomId)
                    .put("hasAttachment", f.hasAttachment)
            )
        }
        m.replyTo?.let { r ->
            val reply = JSONObject()
                .put("id", r.id)
                .put("userId", r.userId)
                .put("nick", r.nick)
                .put("avatarUrl", r.avatarUrl)
                .put("text", r.text)
                .put("deleted", r.deleted)
                .put("hasAttachment", r.hasAttachment)
            r.attachmentMime?.takeIf { it.isNotBlank() }?.let { reply.put("attachmentMime", it) }
            r.attachmentName?.takeIf { it.isNotBlank() }?.let { reply.put("attachmentName", it) }
            o.put("replyTo", reply)
        }
        m.attachment?.let { a ->
            val att = JSONObject()
                .put("url", a.url)
                .put("name", a.name)
                .put("mime", a.mime)
                .put("size", a.size)
                .put("voice", a.voice)
                .put("duration", a.duration)
                .put("width", a.width)
                .put("height", a.height)
                .put("thumb", a.thumb)
                .put("playedBy", JSONArray(a.playedBy))
                .put("round", a.round)
            // Waveform values are written as doubles, and only when the waveform is non-empty.
            if (a.waveform.isNotEmpty()) {
                val wave = JSONArray()
                for (v in a.waveform) wave.put(v.toDouble())
                att.put("waveform", wave)
            }
            o.put("attachment", att)
        }
        m.albumId?.takeIf { it.isNotBlank() }?.let { o.put("albumId", it) }
        m.clientId?.takeIf { it.isNotBlank() }?.let { o.put("clientId", it) }
        // pinnedAt and pinnedBy are written only for pinned messages, so an unpinned message drops
        // them even if they are set.
        if (m.pinned) {
            o.put("pinned", true)
            if (m.pinnedAt > 0L) o.put("pinnedAt", m.pinnedAt)
            m.pinnedBy?.takeIf { it.isNotBlank() }?.let { o.put("pinnedBy", it) }
        }
        return o
    }

    private fun messagesJson(messages: List<AuraMessage>): JSONArray =
        JSONArray().also { a -> messages.forEach { a.put(messageJson(it)) } }

    /**
     * Non-object entries, and those for which optMessage returns null, are skipped.
     */
    private fun parseMessages(arr: JSONArray): List<AuraMessage> =
        (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.optMessage() }
}
