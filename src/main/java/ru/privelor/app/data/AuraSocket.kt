/*
 * Keeps one OkHttp WebSocket to the server derived from the HTTP base and republishes every
 * incoming JSON object on a shared flow, adding synthetic `_socket_open`, `_socket_closed` and
 * `_socket_error` events. Each listener callback compares its WebSocket with the stored `socket`
 * by identity, so a replaced or disconnected connection stays silent. connect(), onOpen and
 * onFailure share the instance lock, so a callback that fires before the assignment still finds
 * its socket. Outgoing messages are JSON objects with a `type` field. The top-level functions turn
 * server JSON into the data classes, dropping entries without an id and normalizing blanks, epoch
 * seconds and media paths.
 */
package ru.privelor.app.data

import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import ru.privelor.app.BuildConfig

/**
 * WebSocket-клиент: JSON-сообщения с полем type.
 */
class AuraSocket(private val httpBase: String = BuildConfig.AURA_API_BASE.trimEnd('/')) {
    /**
     * Pings every 25 seconds so a dead peer is detected; a read timeout of 0 disables the read
     * timeout, so a socket that is quiet between server messages is not closed.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
        .build()

    /**
     * The current connection, or null when idle. connect() stores it before onOpen runs, and
     * onClosed, onFailure and disconnect() clear it. Listener callbacks compare against it by
     * identity.
     */
    private var socket: WebSocket? = null
    /**
     * Becomes true only in onOpen for the current socket, so it stays false while a stored socket
     * is still connecting.
     */
    private val open = AtomicBoolean(false)

    val isOpen: Boolean get() = open.get()

    /**
     * With replay 0, collectors see only events emitted after they subscribe. DROP_OLDEST with 64
     * extra slots means tryEmit never fails or suspends; a slow collector loses the oldest events
     * instead.
     */
    private val _events = MutableSharedFlow<JSONObject>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<JSONObject> = _events.asSharedFlow()

    /**
     * Does nothing while a socket is stored, whether it is connecting or open. A new connection is
     * possible only after onClosed, onFailure or disconnect() has cleared it.
     */
    fun connect() {
        if (socket != null) return
        val wsUrl = httpBase.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val request = Request.Builder().url(wsUrl).build()
        // A new listener is made for each connection. Its callbacks tell a stale socket from the
        // current one only by identity with `socket`.
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // События от устаревшего сокета игнорируем. An open that comes at once waits for connect() to store its socket.
                synchronized(this@AuraSocket) { if (socket !== webSocket) return }
                open.set(true)
                // The flag is set before the event is emitted, so a collector reacting to
                // `_socket_open` already sees isOpen as true.
                _events.tryEmit(JSONObject().put("type", "_socket_open"))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (socket !== webSocket) return
                // Text that is not a JSON object, including a top-level array, is dropped without
                // any event.
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                _events.tryEmit(msg)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoes the server's close code and reason, so OkHttp can complete the close
                // handshake and later call onClosed.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // After disconnect() has cleared `socket`, the close of the old connection lands
                // here and no `_socket_closed` is emitted.
                if (socket !== webSocket) return
                open.set(false)
                socket = null
                _events.tryEmit(JSONObject().put("type", "_socket_closed"))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure that comes at once waits for connect() to store its socket, so it is never dropped.
                synchronized(this@AuraSocket) {
                    if (socket !== webSocket) return
                    // Clearing the socket inside the lock lets a later connect() start a fresh
                    // connection.
                    socket = null
                }
                open.set(false)
                // A throwable without a message is reported with the error text "network".
                _events.tryEmit(JSONObject().put("type", "_socket_error").put("error", t.message ?: "network"))
            }
        }
        // The assignment holds the same lock that onOpen and onFailure take before checking
        // identity.
        synchronized(this) { socket = client.newWebSocket(request, listener) }
    }

    /**
     * State is cleared before close(), so the resulting onClosed sees a mismatch and emits
     * nothing. Callers get no `_socket_closed` event for their own disconnect. 1000 is the
     * standard normal-closure code.
     */
    fun disconnect() {
        open.set(false)
        val s = socket
        socket = null
        s?.close(1000, "bye")
    }

    /**
     * The payload is built before the socket check, and the builder runs after `type` is put, so
     * it can overwrite `type`. Returns false when no socket is stored; otherwise it returns
     * OkHttp's result. The call does not wait for isOpen.
     */
    fun send(type: String, build: JSONObject.() -> Unit = {}): Boolean {
        val payload = JSONObject().put("type", type)
        payload.build()
        val s = socket ?: return false
        return s.send(payload.toString())
    }

    /**
     * The result of send is discarded, so a join made while no socket is stored sends nothing and
     * reports nothing.
     */
    fun join(nick: String, deviceId: String, preferredInterface: String, statusMode: String = "active", inviteAuthToken: String = "") {
        send("join") {
            put("nick", nick)
            put("deviceId", deviceId)
            put("inviteAuthVersion", 1)
            put("inviteAuthToken", inviteAuthToken)
            // Any other value, including an empty string, leaves `preferredInterface` out of the
            // payload.
            if (preferredInterface == "discord" || preferredInterface == "telegram") {
                put("preferredInterface", preferredInterface)
            }
            put("statusMode", statusMode)
            // Fixed app identifiers go with the OS release and device model taken from
            // android.os.Build.
            put("deviceMeta", JSONObject()
                .put("platform", "android")
                .put("app", "aura-android")
                .put("versionCode", 31)
                .put("versionName", "3.4.3")
                .put("android", android.os.Build.VERSION.RELEASE)
                .put("model", android.os.Build.MODEL))
        }
    }
}

// ---------- JSON parsers ----------

fun JSONObject.optUser(key: String = ""): AuraUser? {
    // An empty key parses the receiver itself; otherwise it parses the nested object under that
    // key and returns null if that object is absent.
    val obj = if (key.isEmpty()) this else optJSONObject(key) ?: return null
    val id = obj.optString("id")
    // Users without an id are rejected, so every list built from optUser skips them.
    if (id.isBlank()) return null
    // When `online` is absent, it is derived from presence: {"presence":"away"} gives true, while
    // "offline" or a missing presence gives false. createdAt is taken raw, but lastSeen goes
    // through optEpochMs, so 1700000000 becomes 1700000000000.
    return AuraUser(
        id = id,
        nick = obj.optString("nick"),
        publicId = obj.optString("publicId"),
        avatarUrl = obj.optString("avatarUrl").ifBlank { null },
        avatarDataUrl = obj.optString("avatarDataUrl").ifBlank { null },
        bio = obj.optString("bio"),
        bannerColor = obj.optString("bannerColor").ifBlank { null },
        presence = obj.optString("presence", "offline"),
        statusMode = obj.optString("statusMode", "active"),
        online = obj.optBoolean(
            "online",
            obj.optString("presence").let { it.isNotBlank() && it != "offline" },
        ),
        createdAt = obj.optLong("createdAt", 0),
        lastSeen = obj.optEpochMs("lastSeen"),
    )
}

/**
 * A null array gives an empty list. Entries that are not objects, or have no id, are skipped. The
 * length passed to buildList is only a capacity hint.
 */
fun JSONArray?.toUserList(): List<AuraUser> {
    if (this == null) return emptyList()
    return buildList(length()) {
        for (i in 0 until length()) {
            optJSONObject(i)?.optUser()?.let(::add)
        }
    }
}

/**
 * Entries that are not objects or have a blank id are skipped. readAt is normalized to
 * milliseconds.
 */
fun JSONArray?.toMessageReaderList(): List<AuraMessageReader> {
    if (this == null) return emptyList()
    return buildList(length()) {
        for (i in 0 until length()) {
            val obj = optJSONObject(i) ?: continue
            val id = obj.optString("id")
            if (id.isBlank()) continue
            add(
                AuraMessageReader(
                    id = id,
                    nick = obj.optString("nick").ifBlank { "" },
                    avatarUrl = obj.optString("avatarUrl").ifBlank { null },
                    readAt = obj.optEpochMs("readAt"),
                ),
            )
        }
    }
}

/**
 * Entries that are not objects or have a blank id are skipped. A blank serverName becomes null.
 */
fun JSONArray?.toChannelHitList(): List<AuraChannelHit> {
    if (this == null) return emptyList()
    return buildList(length()) {
        for (i in 0 until length()) {
            val obj = optJSONObject(i) ?: continue
            val id = obj.optString("id")
            if (id.isBlank()) continue
            add(
                AuraChannelHit(
                    id = id,
                    name = obj.optString("name").ifBlank { "" },
                    serverName = obj.optString("serverName").ifBlank { null },
                    isOfficial = obj.optBoolean("isOfficial", false),
                ),
            )
        }
    }
}

/**
 * Returns null when the id is blank. Members go through toUserList, so members without an id are
 * dropped.
 */
fun JSONObject.optDm(): AuraDm? {
    val id = optString("id")
    if (id.isBlank()) return null
    val members = optJSONArray("members").toUserList()
    val isGroupChat = optBoolean("isGroupChat", false)
    val isOfficial = optBoolean("isOfficial", false)
    // isSaved is also true for ids starting with "saved-". lastPreview falls back to
    // lastPreviewBody. lastActivityAt falls back to createdAt and then to 0, and both are taken
    // raw without seconds-to-milliseconds conversion.
    return AuraDm(
        id = id,
        name = optString("name"),
        channelId = optString("channelId").ifBlank { null },
        avatarUrl = optString("avatarUrl").ifBlank { null },
        isGroupChat = isGroupChat,
        isOfficial = isOfficial,
        isSaved = optBoolean("isSaved", false) || id.startsWith("saved-"),
        ownerId = optString("ownerId").ifBlank { null },
        memberIds = optJSONArray("memberIds")?.let { ids ->
            buildList(ids.length()) {
                for (i in 0 until ids.length()) {
                    // Non-string ids are stringified by optString, and blank ones are skipped.
                    val memberId = ids.optString(i).orEmpty()
                    if (memberId.isNotBlank()) add(memberId)
                }
            }
        } ?: emptyList(),
        members = members,
        lastPreview = optString("lastPreview").ifBlank { optString("lastPreviewBody") },
        lastPreviewBody = optString("lastPreviewBody"),
        lastPreviewAuthorId = optString("lastPreviewAuthorId").ifBlank { null },
        lastActivityAt = optLong("lastActivityAt", optLong("createdAt", 0)),
        dormant = optBoolean("dormant", false),
    )
}

/**
 * Same skipping rules as toUserList, applied through optDm.
 */
fun JSONArray?.toDmList(): List<AuraDm> {
    if (this == null) return emptyList()
    return buildList(length()) {
        for (i in 0 until length()) {
            optJSONObject(i)?.optDm()?.let(::add)
        }
    }
}

/**
 * Returns null when the id is blank. Nested objects such as forwardedFrom, replyTo, attachment and
 * poll are parsed only when present; otherwise they are null.
 */
fun JSONObject.optMessage(): AuraMessage? {
    val id = optString("id")
    if (id.isBlank()) return null
    // Read once and used both as its own field and as the nick fallback. Example:
    // {"inviterNick":"ann"} with no nick gives nick "ann".
    val inviterNick = optString("inviterNick").ifBlank { null }
    // userId falls back to inviterId, and type defaults to "chat". inviteGroupDmId is read from
    // "dmId" and inviteStatus from "status". The three timestamps are normalized, but pinnedAt and
    // callDurationMs are taken raw.
    return AuraMessage(
        id = id,
        roomId = optString("roomId"),
        userId = optString("userId").ifBlank { optString("inviterId") },
        nick = optString("nick").ifBlank { inviterNick ?: "" },
        avatarUrl = optString("avatarUrl").ifBlank { null },
        text = optString("text"),
        createdAt = optEpochMs("createdAt"),
        editedAt = optEpochMs("editedAt"),
        updatedAt = optEpochMs("updatedAt"),
        type = optString("type").ifBlank { "chat" },
        systemKind = optString("systemKind").ifBlank { null },
        callResult = optString("callResult").ifBlank { null },
        callDurationMs = optLong("callDurationMs", 0),
        callDurationText = optString("callDurationText").ifBlank { null },
        inviteId = optString("inviteId").ifBlank { null },
        inviteGroupDmId = optString("dmId").ifBlank { null },
        groupName = optString("groupName").ifBlank { null },
        groupAvatarUrl = optString("groupAvatarUrl").ifBlank { null },
        memberCount = optInt("memberCount", 0),
        inviterId = optString("inviterId").ifBlank { null },
        inviteeId = optString("inviteeId").ifBlank { null },
        inviteeNick = optString("inviteeNick").ifBlank { null },
        inviterNick = inviterNick,
        inviteStatus = optString("status").ifBlank { null },
        forwardedFrom = optJSONObject("forwardedFrom")?.optForwardedFrom(),
        reactions = optReactionsMap(),
        replyTo = optJSONObject("replyTo")?.optReplyTo(),
        attachment = optJSONObject("attachment")?.optAttachment(),
        albumId = optString("albumId").ifBlank { null },
        clientId = optString("clientId").ifBlank { null },
        pinned = optBoolean("pinned", false),
        pinnedAt = optLong("pinnedAt", 0),
        pinnedBy = optString("pinnedBy").ifBlank { null },
        poll = optJSONObject("poll")?.optPoll(),
    )
}

/**
 * Always returns an object, even for {}, with an empty nick and text. createdAt is taken raw.
 */
fun JSONObject.optForwardedFrom(): AuraForwardedFrom =
    AuraForwardedFrom(
        userId = optString("userId").ifBlank { null },
        nick = optString("nick").ifBlank { "" },
        avatarUrl = optString("avatarUrl").ifBlank { null },
        text = optString("text"),
        createdAt = optLong("createdAt", 0),
        roomId = optString("roomId").ifBlank { null },
        hasAttachment = optBoolean("hasAttachment", false),
    )

/** Поле времени с сервера (секунды или мс Unix) → мс */
internal fun JSONObject.optEpochMs(key: String): Long {
    // A missing key or a JSON null gives 0.
    if (!has(key) || isNull(key)) return 0L
    // Numbers are truncated to Long. Strings are trimmed and parsed, so " 1700000000 " gives
    // 1700000000. Non-numeric strings and other types give 0.
    val raw = when (val v = opt(key)) {
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: 0L
        else -> 0L
    }
    // Negative values are clamped to 0 before conversion, so they end up as 0.
    return epochMillis(raw.coerceAtLeast(0))
}

/**
 * Returns null without a url. Parsing has a side effect: see the thumbnail cache below.
 */
fun JSONObject.optAttachment(): AuraAttachment? {
    val url = optString("url")
    if (url.isBlank()) return null
    val attachment = AuraAttachment(
        url = url,
        name = optString("name"),
        mime = optString("mime"),
        size = optLong("size", 0),
        voice = optBoolean("voice", false),
        duration = optDouble("duration", 0.0),
        width = optInt("width", 0),
        height = optInt("height", 0),
        waveform = optFloatList("waveform"),
        playedBy = optStringList("playedBy"),
        thumb = optString("thumb"),
        round = optBoolean("round", false),
    )
    // For a Video attachment with a thumbnail, the thumb is stored in ChatMediaThumbs under the
    // attachment url each time the message is parsed.
    if (attachment.kind == AttachmentKind.Video && attachment.thumb.isNotBlank()) {
        ChatMediaThumbs.remember(url, attachment.thumb)
    }
    return attachment
}

/**
 * Values are trimmed, and empty ones are dropped.
 */
private fun JSONObject.optStringList(key: String): List<String> {
    val arr = optJSONArray(key) ?: return emptyList()
    if (arr.length() == 0) return emptyList()
    return buildList(arr.length()) {
        for (i in 0 until arr.length()) {
            val id = arr.optString(i).orEmpty().trim()
            if (id.isNotEmpty()) add(id)
        }
    }
}

/**
 * No entries are dropped: non-numbers become 0 and values are clamped to 0..1, so [1.7, -0.2, "x"]
 * gives [1.0, 0.0, 0.0].
 */
private fun JSONObject.optFloatList(key: String): List<Float> {
    val arr = optJSONArray(key) ?: return emptyList()
    if (arr.length() == 0) return emptyList()
    return buildList(arr.length()) {
        for (i in 0 until arr.length()) {
            add(arr.optDouble(i, 0.0).toFloat().coerceIn(0f, 1f))
        }
    }
}

/**
 * Returns null without an id. When the flat attachment fields are absent, the nested attachment
 * object supplies them.
 */
fun JSONObject.optReplyTo(): AuraReplyTo? {
    val id = optString("id")
    if (id.isBlank()) return null
    val attachment = optJSONObject("attachment")
    return AuraReplyTo(
        id = id,
        userId = optString("userId"),
        nick = optString("nick").ifBlank { "" },
        avatarUrl = optString("avatarUrl").ifBlank { null },
        text = optString("text"),
        deleted = optBoolean("deleted", false),
        hasAttachment = optBoolean("hasAttachment", false) ||
            attachment?.optString("url")?.isNotBlank() == true,
        attachmentMime = optString("attachmentMime").ifBlank {
            attachment?.optString("mime")?.ifBlank { null }
        },
        attachmentName = optString("attachmentName").ifBlank {
            attachment?.optString("name")?.ifBlank { null }
        },
    )
}

/**
 * Maps each reaction key to user ids. Non-array values are skipped, blank ids are dropped and
 * emptied lists are omitted: {"like":["a",""],"x":[]} gives {"like":["a"]}. The map keeps the
 * order of keys().
 */
fun JSONObject.optReactionsMap(): Map<String, List<String>> {
    val reactions = optJSONObject("reactions") ?: return emptyMap()
    val out = mutableMapOf<String, List<String>>()
    val keys = reactions.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val arr = reactions.optJSONArray(key) ?: continue
        val list = buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val id = arr.optString(i).orEmpty()
                if (id.isNotBlank()) add(id)
            }
        }
        if (list.isNotEmpty()) out[key] = list
    }
    return out
}

/**
 * Same skipping rules as toUserList, applied through optMessage.
 */
fun JSONArray?.toMessageList(): List<AuraMessage> {
    if (this == null) return emptyList()
    return buildList(length()) {
        for (i in 0 until length()) {
            optJSONObject(i)?.optMessage()?.let(::add)
        }
    }
}

/** Универсальный URL медиавложений: /uploads/… или /api/media/… */
fun absoluteMediaUrl(path: String?): String? {
    // Null or blank input gives null. Trimming happens after the blank check.
    val value = path?.takeIf { it.isNotBlank() }?.trim() ?: return null
    if (value.startsWith("data:", true)) return value
    val base = BuildConfig.AURA_API_BASE.trimEnd('/')
    // Local file-system paths and cached avatar paths are returned unchanged.
    if (value.startsWith("/data/") || value.startsWith("/storage/")) return value
    if (value.contains("/cache/avatars/")) return value

    fun uploadPath(after: String, query: String = ""): String {
        // Без https-базы медиа отдаётся через /api/media
        val sub = after.removePrefix("/").removePrefix("uploads/").removePrefix("uploads")
            .trimStart('/')
        val useApi = !base.startsWith("https://", ignoreCase = true)
        val path = if (useApi) "api/media/$sub" else "uploads/$sub"
        return "${base.withBase(path)}$query"
    }

    if (value.startsWith("http://", true) || value.startsWith("https://", true)) {
        try {
            val uri = URI(value)
            val host = uri.host?.lowercase().orEmpty()
            val query = uri.rawQuery?.let { "?$it" }.orEmpty()
            val apiBase = base.startsWith("https://", true)
            val sameAura = host == "localhost" || host.isEmpty() || host == "0.0.0.0" ||
                value.startsWith(base, ignoreCase = true)
            val path = uri.path ?: ""
            // Read as (sameAura and "/uploads/…") or (sameAura and exactly "/uploads"); both cases
            // go through uploadPath.
            if (sameAura && path.startsWith("/uploads/") || sameAura && path == "/uploads") {
                return uploadPath(path.removePrefix("/"), query)
            }
            if (sameAura && path.startsWith("/api/uploads/")) {
                return uploadPath(path.removePrefix("/api/uploads/"), query)
            }
            if (sameAura && path.startsWith("/api/media/")) {
                val rest = path.removePrefix("/api/media/")
                if (!apiBase) {
                    return "$base$path$query"
                }
                return uploadPath(rest, query)
            }
            // Other paths on local hosts are moved onto the base unchanged. Same-base URLs with
            // other paths fall through to the return below.
            if (host == "localhost" || host == "" || host == "0.0.0.0") {
                return "$base${uri.path.orEmpty()}${uri.rawQuery?.let { "?$it" } ?: ""}"
            }
        } catch (_: Exception) {
        }
        // Foreign hosts and URLs that URI cannot parse are returned as given.
        return value
    }

    if (value.startsWith("file:", true) || value.startsWith("content:", true)) return value

    // Cuts from the first "uploads/" onward and splits off the query. Example:
    // "/x/uploads/a.png?s=1" gives uploadPath("uploads/a.png", "?s=1"). A bare "/uploads" has no
    // "uploads/", so it is only trimmed.
    if (value.startsWith("/uploads") || value.startsWith("uploads/") || value.contains("/uploads/")) {
        val idx = value.indexOf("uploads/")
        val afterPrefix = if (idx >= 0) value.substring(idx) else value.trimStart('/')
        val withoutQuery = afterPrefix.substringBefore("?")
        val query = afterPrefix.substring(withoutQuery.length)
        return uploadPath(withoutQuery, query)
    }
    if (value.startsWith("/api/media/") || value.startsWith("api/media/")) {
        val rest = value.removePrefix("/").removePrefix("api/media/")
        val withoutQuery = rest.substringBefore("?")
        val query = rest.substring(withoutQuery.length)
        return uploadPath(withoutQuery, query)
    }
    // Any other rooted path is appended to the base; any other relative value is returned
    // unchanged.
    if (value.startsWith("/")) return base.withBase(value)
    return value
}

private fun String.withBase(path: String): String =
    if (path.startsWith("/")) "$this$path" else "$this/$path"

/**
 * Returns null when the question is blank, when options is missing, or when fewer than two options
 * have non-blank text.
 */
fun JSONObject.optPoll(): AuraPoll? {
    val question = optString("question").trim()
    if (question.isBlank()) return null
    val arr = optJSONArray("options") ?: return null
    val options = buildList(arr.length()) {
        for (i in 0 until arr.length()) {
            val opt = arr.optJSONObject(i) ?: continue
            // The fallback id uses the position in the raw array, so skipping an entry does not
            // shift the ids of later options.
            val optId = opt.optString("id").ifBlank { "opt-$i" }
            val text = opt.optString("text").trim()
            if (text.isBlank()) continue
            // Voters come from voterIds, or from votes when voterIds is absent.
            val voters = opt.optJSONArray("voterIds") ?: opt.optJSONArray("votes")
            val voterIds = buildList(voters?.length() ?: 0) {
                if (voters != null) {
                    for (j in 0 until voters.length()) {
                        // Each voter is either an object with an id or a plain string. A string is
                        // read only when the entry is not an object, so an object without an id
                        // adds nothing.
                        val voterId = voters.optJSONObject(j)?.optString("id")?.ifBlank { null }
                            ?: voters.optString(j).orEmpty().ifBlank { null }.takeIf { voters.optJSONObject(j) == null }
                        if (!voterId.isNullOrBlank()) add(voterId)
                    }
                }
            }
            add(AuraPollOption(id = optId, text = text, voterIds = voterIds))
        }
    }
    if (options.size < 2) return null
    val createdAt = optLong("createdAt", 0)
    val endsAt = optLong("endsAt", 0)
    // endsAt is compared as milliseconds without normalization. A poll counts as closed when
    // flagged, or when endsAt is positive and not after the current time.
    val closed = optBoolean("closed", false) ||
        (endsAt > 0 && endsAt <= System.currentTimeMillis())
    return AuraPoll(
        question = question,
        options = options,
        createdAt = createdAt,
        endsAt = endsAt,
        closed = closed,
    )
}

/** Значения меньше 10^10 считаются секундами и переводятся в мс */
internal fun epochMillis(value: Long): Long {
    // Example: 1_700_000_000 becomes 1_700_000_000_000, while 1_700_000_000_000 is returned
    // unchanged.
    if (value <= 0) return 0L
    if (value < 10_000_000_000L) return value * 1_000L
    return value
}
