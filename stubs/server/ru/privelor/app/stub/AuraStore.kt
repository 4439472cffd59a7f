// Stand-in for the app's server (not the real one): what it keeps in memory (accounts, device
// sessions, invites, chats, stored files) and the JSON shapes it answers with.
package ru.privelor.app.stub

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubAccount(
    val id: String,
    val email: String,
    var nick: String,
    var preferredInterface: String,
    val inviteAuthToken: String,
    val publicId: String,
) {
    val createdAt = now()
    var bio = ""
    var avatarUrl: String? = null
    var bannerColor: String? = null
    var presence = "offline"
    var statusMode = "active"
    var lastSeen = 0L
    var ideaReadyAt = 0L
    val friends = linkedSetOf<String>()
    val incoming = linkedSetOf<String>()
    val pending = linkedSetOf<String>()
}

/** A DM (two members) or a group chat; [memberIds] keeps the order members joined in. */
class StubDm(
    val id: String,
    var name: String,
    val isGroupChat: Boolean,
    var ownerId: String?,
    val memberIds: MutableList<String>,
) {
    val createdAt = now()
    var avatarUrl: String? = null
    var lastPreview = ""
    var lastPreviewAuthorId: String? = null
    var lastActivityAt = createdAt
}

class StubInvite(val token: String, val inviterId: String, val expiresAt: Long) {
    var usedBy: String? = null
    var revoked = false

    fun status(): String = when {
        revoked -> "revoked"
        usedBy != null -> "used"
        now() >= expiresAt -> "expired"
        else -> "valid"
    }
}

class StubFile(val bytes: ByteArray, val mime: String)

/** All state; REST and socket handlers run while holding this object's lock. */
class AuraStore {
    val accounts = linkedMapOf<String, StubAccount>()
    /** Device id to account id: an account signs in on several devices. */
    val devices = mutableMapOf<String, String>()
    val invites = mutableMapOf<String, StubInvite>()
    val dms = linkedMapOf<String, StubDm>()
    /** Stored files by their path under /uploads/. */
    val files = mutableMapOf<String, StubFile>()

    fun byDevice(deviceId: String?): StubAccount? = devices[deviceId?.trim()]?.let { accounts[it] }

    fun byEmail(email: String): StubAccount? = accounts.values.firstOrNull { it.email == email }

    fun nickTaken(nick: String, except: StubAccount?): Boolean =
        accounts.values.any { it !== except && it.nick.equals(nick, ignoreCase = true) }

    /** Stores a file and gives its URL path. */
    fun put(path: String, bytes: ByteArray, mime: String): String {
        files[path] = StubFile(bytes, mime)
        return "/uploads/$path"
    }

    fun userJson(a: StubAccount): JSONObject = obj(
        "id" to a.id,
        "nick" to a.nick,
        "publicId" to a.publicId,
        "avatarUrl" to a.avatarUrl,
        "bio" to a.bio,
        "bannerColor" to a.bannerColor,
        "presence" to a.presence,
        "statusMode" to a.statusMode,
        "online" to (a.presence != "offline"),
        "createdAt" to a.createdAt,
        "lastSeen" to a.lastSeen,
    )

    fun dmJson(d: StubDm): JSONObject = obj(
        "id" to d.id,
        // A chat's messages live in the room of the same id.
        "channelId" to d.id,
        "name" to d.name,
        "avatarUrl" to d.avatarUrl,
        "isGroupChat" to d.isGroupChat,
        "ownerId" to d.ownerId,
        "memberIds" to JSONArray(d.memberIds),
        "members" to JSONArray(d.memberIds.mapNotNull { accounts[it] }.map(::userJson)),
        "lastPreview" to d.lastPreview,
        "lastPreviewAuthorId" to d.lastPreviewAuthorId,
        "lastActivityAt" to d.lastActivityAt,
        "createdAt" to d.createdAt,
    )
}

private val random = SecureRandom()

fun now(): Long = System.currentTimeMillis()

fun newId(prefix: String): String = prefix + UUID.randomUUID().toString().replace("-", "").take(16)

/** A random token of [A-Za-z0-9_-], 4 characters for every 3 bytes. */
fun randomToken(bytes: Int): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

fun randomDigits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

/** Null values leave the key out. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, value) } }

fun reply(status: Int, body: JSONObject): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(body.toString())

fun ok(vararg pairs: Pair<String, Any?>): MockResponse = reply(200, obj("ok" to true, *pairs))

fun fail(status: Int, error: String, vararg pairs: Pair<String, Any?>): MockResponse =
    reply(status, obj("ok" to false, "error" to error, *pairs))

fun bytesReply(bytes: ByteArray, mime: String): MockResponse = MockResponse()
    .setHeader("Content-Type", mime)
    .setBody(Buffer().write(bytes))

/** "data:image/png;base64,…" to its MIME type and bytes, or null when it isn't one. */
fun decodeDataUrl(value: String): Pair<String, ByteArray>? {
    val match = Regex("^data:([\\w.+-]+/[\\w.+-]+)(;[^,]*)?;base64,(.*)$", RegexOption.DOT_MATCHES_ALL)
        .find(value.trim()) ?: return null
    val bytes = runCatching { Base64.getMimeDecoder().decode(match.groupValues[3]) }.getOrNull() ?: return null
    return match.groupValues[1].lowercase() to bytes
}

fun extensionOf(mime: String): String =
    mime.substringAfter('/').substringBefore('+').replace("jpeg", "jpg").ifBlank { "bin" }
