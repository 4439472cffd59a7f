// Stand-in for the app's server (not the real one), in memory: the REST calls under /api as
// data/AuraApi.kt makes them, chat uploads, app updates, and the files served under /uploads and
// /api/media, its own small GIF catalogue included.
package ru.privelor.app.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AuraRest(private val store: AuraStore, private val inviteOnly: Boolean) {
    private class EmailCode(val code: String) {
        val sentAt = now()
        var wrongTries = 0
    }

    private class Update(
        val versionCode: Int,
        val versionName: String,
        val force: Boolean,
        val notes: String,
        val apk: ByteArray,
    )

    private class Gif(val slug: String, val title: String)

    private val codes = mutableMapOf<String, EmailCode>()
    /** Email token of a verified address that has no account yet, to its address and expiry. */
    private val emailSessions = mutableMapOf<String, Pair<String, Long>>()
    private val ideas = mutableListOf<JSONObject>()
    private val updates = sortedMapOf<Int, Update>()
    private val gifHits = mutableMapOf<String, Int>()
    private val gifCategories = listOf("hello", "lol", "love", "thank you", "good morning", "good night", "happy birthday")
    private val gifs = makeGifs()

    fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath
        val segments = url.pathSegments
        if (req.method == "GET") {
            return when {
                segments.first() == "uploads" -> media(segments.drop(1))
                path.startsWith("/api/media/") -> media(segments.drop(2))
                path == "/api/whats-new" -> whatsNew()
                path == "/api/gifs/categories" -> ok("categories" to JSONArray(gifCategories.map { obj("id" to it.replace(' ', '-'), "label" to it, "query" to it) }))
                path == "/api/gifs/trending" -> gifPage(req, url, "")
                path == "/api/gifs/search" -> gifPage(req, url, url.queryParameter("q").orEmpty())
                path == "/api/app/update" -> updates.values.lastOrNull()?.let { reply(200, updateJson(it)) } ?: fail(404, "no_update")
                path == "/api/app/update/apk" -> updates.values.lastOrNull()?.let { bytesReply(it.apk, "application/vnd.android.package-archive") } ?: fail(404, "no_update")
                else -> fail(404, "not_found")
            }
        }
        if (req.method != "POST") return fail(405, "method_not_allowed")
        if (path == "/api/uploads") return upload(req, url)
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrNull() ?: return fail(400, "bad_json")
        return when (path) {
            "/api/invites/validate" -> validateInvite(body)
            "/api/invites" -> createInvite(body)
            "/api/auth/email/request" -> requestCode(body)
            "/api/auth/email/verify" -> verifyCode(body)
            "/api/auth/register" -> register(body)
            "/api/profile" -> profile(body)
            "/api/avatar" -> avatar(body)
            "/api/banner" -> banner(body)
            "/api/ideas" -> idea(body)
            "/api/app/update" -> publishUpdate(body)
            else -> fail(404, "not_found")
        }
    }

    private fun validateInvite(body: JSONObject): MockResponse {
        val invite = store.invites[body.optString("inviteToken").trim()]
            ?: return reply(404, obj("valid" to false, "status" to "invalid"))
        val status = invite.status()
        if (status != "valid") return reply(410, obj("valid" to false, "status" to status))
        val inviter = store.accounts.getValue(invite.inviterId)
        return reply(
            200,
            obj(
                "valid" to true,
                "status" to status,
                "inviter" to obj("id" to inviter.id, "nick" to inviter.nick, "avatarUrl" to inviter.avatarUrl),
                "expiresAt" to invite.expiresAt,
            ),
        )
    }

    private fun createInvite(body: JSONObject): MockResponse {
        val deviceId = body.optString("deviceId").trim()
        val authToken = body.optString("inviteAuthToken").trim()
        if (deviceId.isEmpty()) return fail(401, "device_required")
        if (authToken.isEmpty()) return fail(401, "invite_session_required")
        val me = store.byDevice(deviceId)?.takeIf { it.inviteAuthToken == authToken }
            ?: return fail(403, "invite_session_invalid")
        // A new link replaces the inviter's unused ones.
        store.invites.values.filter { it.inviterId == me.id && it.usedBy == null }.forEach { it.revoked = true }
        val invite = StubInvite(randomToken(30), me.id, now() + INVITE_TTL_MS)
        store.invites[invite.token] = invite
        return ok("url" to "aura://invite/${invite.token}", "token" to invite.token, "expiresAt" to invite.expiresAt)
    }

    /** Null when a new account may be made with this invite token (blank for none). */
    private fun inviteError(token: String): String? {
        if (token.isBlank()) return if (inviteOnly) "invite_required" else null
        return store.invites[token.trim()]?.status().let { if (it == "valid") null else "invite_${it ?: "invalid"}" }
    }

    private fun requestCode(body: JSONObject): MockResponse {
        val email = body.optString("email").trim().lowercase()
        if (!EMAIL.matches(email)) return fail(400, "email_invalid")
        val isNew = store.byEmail(email) == null
        if (isNew) inviteError(body.optString("inviteToken"))?.let { return fail(403, it) }
        val wait = codes[email]?.let { it.sentAt + CODE_COOLDOWN_MS - now() } ?: 0L
        if (wait > 0) return fail(429, "code_cooldown", "retryAfterMs" to wait)
        val code = EmailCode(randomDigits(6))
        codes[email] = code
        // No mail goes out from here: the code comes back to the client.
        return ok("email" to email, "isNew" to isNew, "devCode" to code.code)
    }

    private fun verifyCode(body: JSONObject): MockResponse {
        val email = body.optString("email").trim().lowercase()
        val deviceId = body.optString("deviceId").trim()
        if (deviceId.isEmpty()) return fail(400, "device_required")
        val sent = codes[email] ?: return fail(400, "code_invalid")
        when {
            now() - sent.sentAt > CODE_TTL_MS -> return fail(400, "code_expired").also { codes.remove(email) }
            sent.wrongTries >= CODE_TRIES -> return fail(429, "code_locked")
            sent.code != body.optString("code").trim() -> {
                sent.wrongTries++
                return if (sent.wrongTries >= CODE_TRIES) fail(429, "code_locked") else fail(400, "code_wrong")
            }
        }
        codes.remove(email)
        val account = store.byEmail(email)
        if (account != null) {
            store.devices[deviceId] = account.id
            return ok(
                "status" to "existing",
                "account" to accountJson(account, deviceId),
                "inviteAuthToken" to account.inviteAuthToken,
            )
        }
        val emailToken = randomToken(24)
        emailSessions[emailToken] = email to now() + EMAIL_SESSION_TTL_MS
        return ok("status" to "new", "email" to email, "emailToken" to emailToken)
    }

    private fun register(body: JSONObject): MockResponse {
        val emailToken = body.optString("emailToken")
        val email = emailSessions[emailToken]?.takeIf { it.second > now() }?.first
            ?: return fail(401, "email_session_expired")
        val deviceId = body.optString("deviceId").trim()
        val nick = body.optString("nick").trim()
        val inviteToken = body.optString("inviteToken").trim()
        when {
            deviceId.isEmpty() -> return fail(400, "device_required")
            nick.length !in NICK_LENGTH -> return fail(400, "nick_required")
            store.nickTaken(nick, null) -> return fail(409, "nick_taken")
            store.byEmail(email) != null -> return fail(409, "email_taken")
        }
        inviteError(inviteToken)?.let { return fail(403, it) }
        emailSessions.remove(emailToken)
        val iface = body.optString("preferredInterface").takeIf { it == "telegram" || it == "discord" } ?: "discord"
        val account = StubAccount(newId("u"), email, nick, iface, randomToken(24), (100_000 + store.accounts.size).toString())
        store.accounts[account.id] = account
        store.devices[deviceId] = account.id
        store.invites[inviteToken]?.usedBy = account.id
        return ok("account" to accountJson(account, deviceId), "inviteAuthToken" to account.inviteAuthToken)
    }

    private fun accountJson(a: StubAccount, deviceId: String) = obj(
        "id" to a.id,
        "deviceId" to deviceId,
        "nick" to a.nick,
        "email" to a.email,
        "avatarUrl" to a.avatarUrl,
        "preferredInterface" to a.preferredInterface,
    )

    private fun profile(body: JSONObject): MockResponse {
        val me = store.byDevice(body.optString("deviceId")) ?: return fail(401, "device_required")
        val nick = body.optString("nick").trim()
        if (nick.length !in NICK_LENGTH) return fail(400, "nick_required")
        if (store.nickTaken(nick, me)) return fail(409, "nick_taken")
        me.nick = nick
        me.bio = body.optString("bio").trim()
        return ok("nick" to me.nick, "bio" to me.bio, "avatarUrl" to me.avatarUrl)
    }

    private fun avatar(body: JSONObject): MockResponse {
        val me = store.byDevice(body.optString("deviceId")) ?: return fail(401, "device_required")
        val (mime, bytes) = decodeDataUrl(body.optString("dataUrl"))?.takeIf { it.first.startsWith("image/") }
            ?: return fail(400, "invalid_image")
        if (bytes.size > AVATAR_MAX_BYTES) return fail(413, "too_large")
        me.avatarUrl = store.put("avatars/${newId(me.id)}.${extensionOf(mime)}", bytes, mime)
        return ok("avatarUrl" to me.avatarUrl)
    }

    private fun banner(body: JSONObject): MockResponse {
        val me = store.byDevice(body.optString("deviceId")) ?: return fail(401, "device_required")
        val color = body.optString("color").trim()
        if (!body.optBoolean("remove") && !COLOR.matches(color)) return fail(400, "invalid_color")
        me.bannerColor = color.takeUnless { body.optBoolean("remove") }
        return ok("bannerColor" to me.bannerColor)
    }

    private fun idea(body: JSONObject): MockResponse {
        val me = store.byDevice(body.optString("deviceId")) ?: return fail(401, "device_required")
        if (me.ideaReadyAt > now()) return fail(429, "idea_cooldown", "cooldownUntil" to me.ideaReadyAt)
        val title = body.optString("title").trim()
        val text = body.optString("body").trim()
        val images = body.optJSONArray("images") ?: JSONArray()
        val decoded = (0 until images.length()).map { decodeDataUrl(images.optString(it))?.takeIf { d -> d.first.startsWith("image/") } }
        when {
            title.isEmpty() -> return fail(400, "title_required")
            title.length > IDEA_TITLE_MAX -> return fail(400, "title_too_long")
            text.isEmpty() -> return fail(400, "body_required")
            text.length > IDEA_BODY_MAX -> return fail(400, "body_too_long")
            decoded.any { it == null } -> return fail(400, "invalid_image")
            decoded.any { it!!.second.size > IDEA_IMAGE_MAX_BYTES } -> return fail(413, "image_too_large")
        }
        val id = newId("idea")
        val urls = decoded.mapIndexed { i, d -> store.put("ideas/$id-$i.${extensionOf(d!!.first)}", d.second, d.first) }
        ideas += obj(
            "id" to id,
            "authorId" to me.id,
            "title" to title,
            "body" to text,
            "category" to body.optString("category"),
            "iface" to body.optString("iface").takeIf { !body.isNull("iface") },
            "source" to body.optString("source"),
            "images" to JSONArray(urls),
            "createdAt" to now(),
        )
        me.ideaReadyAt = now() + IDEA_COOLDOWN_MS
        return ok("id" to id, "images" to JSONArray(urls), "cooldownUntil" to me.ideaReadyAt)
    }

    /** The newest published version's notes, one line a point. */
    private fun whatsNew(): MockResponse {
        val latest = updates.values.lastOrNull() ?: return fail(404, "no_release")
        val points = latest.notes.lines().map { it.trim().trimStart('-', '•', '*').trim() }.filter { it.isNotEmpty() }
        return ok(
            "version" to latest.versionName,
            "fromVersion" to updates.headMap(latest.versionCode).values.lastOrNull()?.versionName,
            "title" to "Что нового в ${latest.versionName}",
            "highlights" to JSONArray(points),
            "cards" to JSONArray(points.mapIndexed { i, point -> obj("id" to "note-$i", "title" to point) }),
        )
    }

    private fun publishUpdate(body: JSONObject): MockResponse {
        val apk = runCatching { Base64.getMimeDecoder().decode(body.optString("apkBase64")) }.getOrNull()
        val versionCode = body.optInt("versionCode", 0)
        val versionName = body.optString("versionName").trim()
        if (apk == null || apk.isEmpty() || versionCode <= 0 || versionName.isEmpty()) return fail(400, "invalid_update")
        val update = Update(versionCode, versionName, body.optBoolean("force"), body.optString("notes"), apk)
        updates[versionCode] = update
        return reply(200, updateJson(update))
    }

    private fun updateJson(u: Update) = obj(
        "versionCode" to u.versionCode,
        "versionName" to u.versionName,
        "force" to u.force,
        "notes" to u.notes,
        "url" to "/api/app/update/apk",
        "size" to u.apk.size,
    )

    private fun upload(req: RecordedRequest, url: HttpUrl): MockResponse {
        if (store.byDevice(req.getHeader("X-Aura-Device")) == null) return fail(401, "device_required")
        val name = url.queryParameter("name")?.trim().orEmpty().ifEmpty { "file" }
        val mime = url.queryParameter("mime")?.trim().orEmpty().ifEmpty { "application/octet-stream" }
        val bytes = req.body.readByteArray()
        if (bytes.isEmpty()) return fail(400, "empty_file")
        // The path keeps the name readable while staying one plain URL segment.
        val path = store.put("${newId("f")}/${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}", bytes, mime)
        return reply(200, obj("url" to path, "name" to name, "mime" to mime, "size" to bytes.size))
    }

    private fun media(segments: List<String>): MockResponse {
        val path = segments.joinToString("/")
        val file = store.files[path] ?: return fail(404, "not_found")
        if (path.startsWith("gifs/") && !path.endsWith("-preview.gif")) {
            val slug = path.removePrefix("gifs/").removeSuffix(".gif")
            gifHits[slug] = (gifHits[slug] ?: 0) + 1
        }
        return bytesReply(file.bytes, file.mime)
    }

    /** Trending puts the most fetched GIFs first; a search keeps those whose title has every word. */
    private fun gifPage(req: RecordedRequest, url: HttpUrl, query: String): MockResponse {
        val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = url.queryParameter("per_page")?.toIntOrNull()?.coerceIn(1, 50) ?: 24
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = if (words.isEmpty()) {
            gifs.sortedByDescending { gifHits[it.slug] ?: 0 }
        } else {
            gifs.filter { gif -> words.all { it in gif.title } }
        }
        val host = "http://${req.getHeader("Host")}"
        val items = found.drop((page - 1) * perPage).take(perPage).map {
            obj(
                "slug" to it.slug,
                "title" to it.title,
                "previewUrl" to "$host/uploads/gifs/${it.slug}-preview.gif",
                "sendUrl" to "$host/uploads/gifs/${it.slug}.gif",
                "width" to GIF_WIDTH,
                "height" to GIF_HEIGHT,
            )
        }
        return ok("items" to JSONArray(items), "page" to page, "hasNext" to (found.size > page * perPage))
    }

    private fun makeGifs(): List<Gif> = gifCategories.flatMapIndexed { i, query ->
        GIF_COLOURS.map { (colour, rgb) ->
            val slug = "${query.replace(' ', '-')}-$colour"
            store.put("gifs/$slug.gif", gifBytes(GIF_WIDTH, GIF_HEIGHT, rgb, i), "image/gif")
            store.put("gifs/$slug-preview.gif", gifBytes(GIF_WIDTH / 2, GIF_HEIGHT / 2, rgb, i), "image/gif")
            Gif(slug, "$query $colour")
        }
    }

    /** A one-colour picture with a white bar whose place tells the categories apart. */
    private fun gifBytes(width: Int, height: Int, rgb: Int, bar: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val barWidth = width / (gifCategories.size + 1)
        for (x in 0 until width) {
            for (y in 0 until height) {
                image.setRGB(x, y, if (x / barWidth == bar) 0xFFFFFF else rgb)
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "gif", it) }.toByteArray()
    }

    private companion object {
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val COLOR = Regex("^#[0-9a-fA-F]{6}$")
        val NICK_LENGTH = 2..24
        const val INVITE_TTL_MS = 7 * 24 * 3_600_000L
        const val CODE_COOLDOWN_MS = 30_000L
        const val CODE_TTL_MS = 10 * 60_000L
        const val CODE_TRIES = 5
        const val EMAIL_SESSION_TTL_MS = 30 * 60_000L
        const val AVATAR_MAX_BYTES = 5 * 1024 * 1024
        const val IDEA_TITLE_MAX = 120
        const val IDEA_BODY_MAX = 4_000
        const val IDEA_IMAGE_MAX_BYTES = 10 * 1024 * 1024
        const val IDEA_COOLDOWN_MS = 30 * 60_000L
        const val GIF_WIDTH = 96
        const val GIF_HEIGHT = 64
        val GIF_COLOURS = listOf("red" to 0xE5484D, "blue" to 0x3E63DD)
    }
}
