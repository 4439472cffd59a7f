/*
 * Wraps a JSON-over-HTTP backend in blocking calls. Each call builds a JSONObject payload, sends
 * it through postJson or getJson, and turns the status code and parsed body into a typed result.
 * Both transport helpers turn every exception into the pair (0, {"error":"network"}) and also
 * parse error bodies, so callers only ever inspect an integer status and a JSONObject. The account
 * flow is chained by tokens: requestEmailCode, then verifyEmailCode, which yields either an
 * existing account or an emailToken that register consumes. The inviteAuthToken returned by
 * verifyEmailCode or register feeds createAccountInvite. The object holds no mutable state; only
 * the base URL and timeouts are shared, and every call blocks on network I/O.
 */
package ru.privelor.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import ru.privelor.app.BuildConfig

object AuraApi {
    /**
     * Trailing slashes are stripped so that "$BASE$path", where every path starts with "/", never
     * produces a double slash; a base ending in "//" loses both slashes.
     */
    private val BASE: String = BuildConfig.AURA_API_BASE.trimEnd('/')
    /**
     * Connect and default read timeouts in milliseconds, applied to every request; only submitIdea
     * overrides the read timeout.
     */
    private const val CONNECT_MS = 8_000
    private const val READ_MS = 20_000

    /**
     * Built only by parseAccount, which rejects a blank deviceId; preferredInterface is null
     * unless the server sent exactly "telegram" or "discord".
     */
    data class Account(
        val deviceId: String,
        val nick: String,
        val email: String,
        val avatarUrl: String?,
        val preferredInterface: String?,
    )

    /**
     * expiresAt is the raw number from the server's expiresAt field, or 0 when the field is
     * absent.
     */
    data class AccountInviteInfo(
        val inviterNick: String,
        val expiresAt: Long,
    )

    /**
     * Separates an unreachable server (NetworkError, returned only when the transport reported
     * status 0) from a rejected token, whose status is the server's status string or "missing" or
     * "invalid".
     */
    sealed class ValidateInviteResult {
        data class Valid(val info: AccountInviteInfo) : ValidateInviteResult()
        data class Invalid(val status: String) : ValidateInviteResult()
        data object NetworkError : ValidateInviteResult()
    }

    sealed class CreateInviteResult {
        data class Ok(val url: String, val expiresAt: Long) : CreateInviteResult()
        data class Err(val code: String) : CreateInviteResult()
    }

    /**
     * Cooldown carries the server's retryAfterMs, defaulting to 45000; devCode in Ok is non-null
     * only when the response contains a non-blank devCode.
     */
    sealed class RequestCodeResult {
        data class Ok(val email: String, val isNew: Boolean, val devCode: String?) : RequestCodeResult()
        data class Err(val code: String) : RequestCodeResult()
        data class Cooldown(val retryAfterMs: Long) : RequestCodeResult()
    }

    /**
     * Existing means the email already has an account; New carries the emailToken that register
     * expects as its first argument.
     */
    sealed class VerifyCodeResult {
        data class Existing(val account: Account, val inviteAuthToken: String) : VerifyCodeResult()
        data class New(val emailToken: String, val email: String) : VerifyCodeResult()
        data class Err(val code: String) : VerifyCodeResult()
    }

    sealed class RegisterResult {
        data class Ok(val account: Account, val inviteAuthToken: String) : RegisterResult()
        data class Err(val code: String) : RegisterResult()
    }

    /**
     * Filled by jsonWhatsNewCards, which supplies the defaults "medium" for scale, "both" for
     * where and "c<index>" for id.
     */
    data class WhatsNewRemoteCard(
        val id: String,
        val scale: String,
        val where: String,
        val title: String,
        val summary: String,
        val details: List<String>,
        val isNew: Boolean = false,
        val kind: String = "",
    )

    /**
     * Built by fetchWhatsNew; the planned fields come from an optional nested "planned" object and
     * keep these defaults when it is missing.
     */
    data class WhatsNewRemote(
        val version: String,
        val versionLabel: String,
        val fromVersion: String,
        val revealId: String,
        val noticeId: String,
        val title: String,
        val subtitle: String,
        val highlights: List<String>,
        val cards: List<WhatsNewRemoteCard>,
        val plannedTitle: String = "В планах",
        val plannedSubtitle: String = "",
        val plannedCards: List<WhatsNewRemoteCard> = emptyList(),
    )

    /**
     * Any non-zero status, including 4xx and 5xx, is judged only by the body's "valid" flag. For
     * example, a 500 response with body {"status":"expired"} yields Invalid("expired"), and a body
     * without a status yields Invalid("invalid").
     */
    fun validateAccountInvite(inviteToken: String): ValidateInviteResult {
        val token = inviteToken.trim()
        if (token.isBlank()) return ValidateInviteResult.Invalid("missing")
        val payload = JSONObject().put("inviteToken", token)
        val (code, json) = postJson("/api/invites/validate", payload)
        if (code == 0) return ValidateInviteResult.NetworkError
        if (!json.optBoolean("valid", false)) {
            val status = json.optString("status", "invalid")
            return ValidateInviteResult.Invalid(status.ifBlank { "invalid" })
        }
        val inviter = json.optJSONObject("inviter")
        /**
         * A missing inviter object or a blank nick falls back to the fixed display name.
         */
        val nick = inviter?.optString("nick").orEmpty().ifBlank { "Пользователь Aura" }
        return ValidateInviteResult.Valid(
            AccountInviteInfo(
                inviterNick = nick,
                expiresAt = json.optLong("expiresAt", 0L),
            ),
        )
    }

    /**
     * A transport failure yields Err("network") because postJson puts that error code in its body.
     * A 2xx response with a blank url still becomes Err("unknown").
     */
    fun createAccountInvite(deviceId: String, inviteAuthToken: String): CreateInviteResult {
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("inviteAuthToken", inviteAuthToken)
        val (code, json) = postJson("/api/invites", payload)
        if (code !in 200..299) {
            return CreateInviteResult.Err(json.optString("error", "network").ifBlank { "network" })
        }
        val url = json.optString("url").trim()
        if (url.isBlank()) return CreateInviteResult.Err("unknown")
        return CreateInviteResult.Ok(url, json.optLong("expiresAt", 0L))
    }

    /**
     * The inviteToken is trimmed and sent only when non-blank, which is the same rule
     * verifyEmailCode and register use.
     */
    fun requestEmailCode(email: String, deviceId: String, inviteToken: String? = null): RequestCodeResult {
        val payload = JSONObject()
            .put("email", email)
            .put("purpose", "login")
            .put("deviceId", deviceId)
        if (!inviteToken.isNullOrBlank()) {
            payload.put("inviteToken", inviteToken.trim())
        }
        val (code, json) = postJson("/api/auth/email/request", payload)
        // "ok" defaults to true, so a 2xx body without that field counts as success, while a 2xx
        // body with ok:false falls through to the error branch. isNew also defaults to true.
        if (code in 200..299 && json.optBoolean("ok", true)) {
            return RequestCodeResult.Ok(
                email = json.optString("email", email),
                isNew = json.optBoolean("isNew", true),
                devCode = json.optString("devCode").takeIf { it.isNotBlank() },
            )
        }
        val errCode = json.optString("error", "email_send_failed")
        // The cooldown code is checked before the generic error so the caller receives a wait time
        // instead of a message code.
        if (errCode == "code_cooldown") {
            return RequestCodeResult.Cooldown(json.optLong("retryAfterMs", 45_000L))
        }
        return RequestCodeResult.Err(errCode.ifBlank { "email_send_failed" })
    }

    /**
     * Non-2xx responses become Err with the server's error code, defaulting to "code_wrong";
     * transport failures become Err("network").
     */
    fun verifyEmailCode(
        email: String,
        code: String,
        deviceId: String,
        inviteToken: String? = null,
    ): VerifyCodeResult {
        val payload = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("purpose", "login")
            .put("deviceId", deviceId)
        if (!inviteToken.isNullOrBlank()) {
            payload.put("inviteToken", inviteToken.trim())
        }
        val (statusCode, json) = postJson("/api/auth/email/verify", payload)
        if (statusCode !in 200..299) {
            val err = json.optString("error", "code_wrong")
            return VerifyCodeResult.Err(err.ifBlank { "code_wrong" })
        }
        // Only the statuses "existing" and "new" are accepted; any other value, including a
        // missing status, becomes Err("unknown").
        return when (json.optString("status")) {
            "existing" -> {
                // The elvis return exits verifyEmailCode itself, so a missing account object or
                // one with a blank deviceId yields Err("unknown").
                val account = parseAccount(json.optJSONObject("account"))
                    ?: return VerifyCodeResult.Err("unknown")
                // optString gives an empty string when inviteAuthToken is absent, so Existing can
                // carry "".
                VerifyCodeResult.Existing(account, json.optString("inviteAuthToken"))
            }
            "new" -> {
                // The return inside ifBlank also exits the function, so a blank emailToken never
                // reaches New.
                val emailToken = json.optString("emailToken").ifBlank { return VerifyCodeResult.Err("unknown") }
                VerifyCodeResult.New(emailToken, json.optString("email", email))
            }
            else -> VerifyCodeResult.Err("unknown")
        }
    }

    /**
     * Consumes the emailToken from verifyEmailCode's New result; deviceMeta is a fixed object
     * identifying the client platform.
     */
    fun register(
        emailToken: String,
        nick: String,
        deviceId: String,
        preferredInterface: String,
        inviteToken: String? = null,
    ): RegisterResult {
        val payload = JSONObject()
            .put("emailToken", emailToken)
            .put("nick", nick)
            .put("deviceId", deviceId)
            .put("preferredInterface", preferredInterface)
            .put(
                "deviceMeta",
                JSONObject()
                    .put("platform", "android")
                    .put("app", "aura-android"),
            )
        if (!inviteToken.isNullOrBlank()) {
            payload.put("inviteToken", inviteToken.trim())
        }
        val (statusCode, json) = postJson("/api/auth/register", payload)
        // Errors default to "unknown"; a transport failure still arrives as "network" from
        // postJson.
        if (statusCode !in 200..299) {
            val err = json.optString("error", "unknown")
            return RegisterResult.Err(err.ifBlank { "unknown" })
        }
        val account = parseAccount(json.optJSONObject("account"))
            ?: return RegisterResult.Err("unknown")
        // As in verifyEmailCode, inviteAuthToken is "" when the response omits it.
        return RegisterResult.Ok(account, json.optString("inviteAuthToken"))
    }

    /**
     * Returns null on any non-2xx status, including transport failure, or when version is blank;
     * there is no separate error type.
     */
    fun fetchWhatsNew(): WhatsNewRemote? {
        val (code, json) = getJson("/api/whats-new")
        if (code !in 200..299) return null
        val version = json.optString("version").trim()
        if (version.isBlank()) return null
        // When versionLabel is blank it is derived from version: "1.4" becomes "v1.4", while "V2"
        // is kept as is because the check ignores case.
        val versionLabel = json.optString("versionLabel").trim().ifBlank {
            if (version.startsWith("v", ignoreCase = true)) version else "v$version"
        }
        return WhatsNewRemote(
            version = version,
            versionLabel = versionLabel,
            fromVersion = json.optString("fromVersion").trim(),
            revealId = json.optString("revealId").trim().ifBlank { version },
            noticeId = json.optString("noticeId").trim().ifBlank { json.optString("revealId").trim().ifBlank { version } },
            title = json.optString("title").trim(),
            subtitle = json.optString("subtitle").trim(),
            highlights = jsonStringList(json, "highlights"),
            cards = jsonWhatsNewCards(json),
            plannedTitle = json.optJSONObject("planned")?.optString("title").orEmpty().ifBlank { "В планах" },
            plannedSubtitle = json.optJSONObject("planned")?.optString("subtitle").orEmpty(),
            plannedCards = json.optJSONObject("planned")?.let { jsonWhatsNewCards(it) } ?: emptyList(),
        )
    }

    data class GifCategory(
        val id: String,
        val label: String,
        val query: String,
    )

    /**
     * A non-2xx status or a body without ok:true becomes a failure whose IOException message is
     * the server's error code; a transport failure gives the message "network". The try block also
     * catches anything thrown while parsing.
     */
    fun gifCategories(): Result<List<GifCategory>> {
        return try {
            val (code, json) = getJson("/api/gifs/categories")
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                return Result.failure(IOException(json.optString("error", "klipy_failed")))
            }
            val arr = json.optJSONArray("categories") ?: JSONArray()
            val out = mutableListOf<GifCategory>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val query = item.optString("query").trim()
                // Categories without a query are dropped, because the query is what a search is
                // run with.
                if (query.isEmpty()) continue
                val labelRaw = item.optString("label").trim().ifBlank { query }
                // The fallback id is the lowercased query with whitespace runs replaced by
                // hyphens, so "Good  Morning" becomes "good-morning".
                val id = item.optString("id").trim().ifBlank { query.lowercase().replace(Regex("\\s+"), "-") }
                out.add(GifCategory(id = id, label = gifLabelRu(labelRaw), query = query))
            }
            Result.success(out)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    data class GifItem(
        val slug: String,
        val title: String?,
        val previewUrl: String,
        val sendUrl: String,
        val width: Int = 0,
        val height: Int = 0,
    )

    data class GifPage(
        val items: List<GifItem>,
        val hasNext: Boolean,
        val page: Int,
    )

    /**
     * page and perPage are inserted as plain integers; no range check happens on this side.
     */
    fun gifTrending(page: Int = 1, perPage: Int = 24): Result<GifPage> {
        return fetchGifPage("/api/gifs/trending?page=$page&per_page=$perPage")
    }

    /**
     * A blank query after trimming is served by trending with the same paging values.
     */
    fun gifSearch(query: String, page: Int = 1, perPage: Int = 24): Result<GifPage> {
        val q = query.trim()
        if (q.isEmpty()) return gifTrending(page, perPage)
        // Form-style URL encoding, so a space in the query becomes "+".
        val encoded = URLEncoder.encode(q, Charsets.UTF_8.name())
        return fetchGifPage("/api/gifs/search?q=$encoded&page=$page&per_page=$perPage")
    }

    /**
     * Shares gifCategories' error convention: a non-2xx status or a missing ok:true becomes a
     * failure carrying the error code as the message.
     */
    private fun fetchGifPage(path: String): Result<GifPage> {
        return try {
            val (code, json) = getJson(path)
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                return Result.failure(IOException(json.optString("error", "klipy_failed")))
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<GifItem>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val slug = item.optString("slug").trim()
                val preview = item.optString("previewUrl").trim()
                val send = item.optString("sendUrl").trim()
                // Items lacking a slug, previewUrl or sendUrl are skipped silently, so a page can
                // hold fewer items than requested.
                if (slug.isEmpty() || preview.isEmpty() || send.isEmpty()) continue
                items.add(
                    GifItem(
                        slug = slug,
                        title = item.optString("title").takeIf { it.isNotBlank() },
                        previewUrl = preview,
                        sendUrl = send,
                        width = item.optInt("width", 0),
                        height = item.optInt("height", 0),
                    ),
                )
            }
            // hasNext defaults to false and page to 1 when the server omits them.
            Result.success(
                GifPage(
                    items = items,
                    hasNext = json.optBoolean("hasNext", false),
                    page = json.optInt("page", 1),
                ),
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Known category labels get a Russian title; anything else is shown with a capitalised first letter.
    private fun gifLabelRu(raw: String): String {
        // Underscores and hyphens become spaces and whitespace runs collapse, so "Happy_Birthday"
        // normalises to "happy birthday" and matches its entry.
        val key = raw.trim().lowercase().replace(Regex("[_-]+"), " ").replace(Regex("\\s+"), " ")
        val map = mapOf(
            "hello" to "Привет",
            "hi" to "Привет",
            "lol" to "Лол",
            "love" to "Любовь",
            "happy birthday" to "С Днём рождения",
            "birthday" to "День рождения",
            "thank you" to "Спасибо",
            "thanks" to "Спасибо",
            "good morning" to "Доброе утро",
            "good night" to "Спокойной ночи",
            "trending" to "В тренде",
        )
        map[key]?.let { return it }
        // Unmapped labels keep their original spelling apart from the first letter, so "cats"
        // becomes "Cats".
        return raw.trim().replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase() else ch.toString()
        }
    }

    /**
     * Blank entries are dropped after trimming; non-string elements are taken in their string form
     * through optString.
     */
    private fun jsonStringList(obj: JSONObject, key: String): List<String> {
        val arr = obj.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim()
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }

    /**
     * Cards whose title and summary are both empty are skipped.
     */
    private fun jsonWhatsNewCards(obj: JSONObject): List<WhatsNewRemoteCard> {
        val arr = obj.optJSONArray("cards") ?: return emptyList()
        val out = mutableListOf<WhatsNewRemoteCard>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = o.optString("title").trim()
            val summary = o.optString("summary").trim()
            if (title.isEmpty() && summary.isEmpty()) continue
            out.add(
                WhatsNewRemoteCard(
                    id = o.optString("id").trim().ifBlank { "c$i" },
                    scale = o.optString("scale").trim().ifBlank { "medium" },
                    where = o.optString("where").trim().ifBlank { "both" },
                    title = title,
                    summary = summary,
                    details = jsonStringList(o, "details"),
                    isNew = o.optBoolean("isNew", false),
                    kind = o.optString("kind").trim(),
                ),
            )
        }
        return out
    }

    /**
     * Returns null for a missing object or a blank deviceId; the other fields may be empty
     * strings.
     */
    private fun parseAccount(obj: JSONObject?): Account? {
        if (obj == null) return null
        val deviceId = obj.optString("deviceId").ifBlank { return null }
        return Account(
            deviceId = deviceId,
            nick = obj.optString("nick"),
            email = obj.optString("email"),
            avatarUrl = obj.optString("avatarUrl").takeIf { it.isNotBlank() },
            preferredInterface = obj.optString("preferredInterface").takeIf {
                it == "telegram" || it == "discord"
            },
        )
    }

    /**
     * The Err messages in these result types are ready-to-show text rather than codes.
     */
    sealed class ProfileResult {
        data class Ok(val nick: String, val bio: String, val avatarUrl: String?) : ProfileResult()
        data class Err(val message: String) : ProfileResult()
    }

    sealed class AvatarResult {
        data class Ok(val avatarUrl: String) : AvatarResult()
        data class Err(val message: String) : AvatarResult()
    }

    /**
     * Known server error codes map to fixed messages and anything else to a generic one. On
     * success the response's nick and bio are used, and the submitted values are echoed when the
     * response lacks them.
     */
    fun updateProfile(deviceId: String, nick: String, bio: String): ProfileResult {
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("nick", nick)
            .put("bio", bio)
        val (statusCode, json) = postJson("/api/profile", payload)
        if (statusCode !in 200..299) {
            return ProfileResult.Err(
                when (json.optString("error")) {
                    "nick_taken" -> "Этот ник уже занят"
                    "nick_required" -> "Нужно указать ник"
                    "network" -> authErrorText("network")
                    else -> "Не удалось сохранить профиль"
                },
            )
        }
        return ProfileResult.Ok(
            nick = json.optString("nick", nick),
            bio = json.optString("bio", bio),
            avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() },
        )
    }

    /**
     * dataUrl is forwarded unchanged; a 2xx response without avatarUrl is still treated as a
     * failure.
     */
    fun uploadAvatar(deviceId: String, dataUrl: String): AvatarResult {
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("dataUrl", dataUrl)
        val (statusCode, json) = postJson("/api/avatar", payload)
        if (statusCode !in 200..299) {
            return AvatarResult.Err(
                when (json.optString("error")) {
                    "too_large" -> "Файл слишком большой (макс. 5 МБ)"
                    "network" -> authErrorText("network")
                    else -> "Не удалось загрузить аватарку"
                },
            )
        }
        val url = json.optString("avatarUrl").takeIf { it.isNotBlank() }
            ?: return AvatarResult.Err("Не удалось загрузить аватарку")
        return AvatarResult.Ok(url)
    }

    sealed class BannerResult {
        data class Ok(val bannerColor: String?) : BannerResult()
        data class Err(val message: String) : BannerResult()
    }

    /**
     * A removal is sent when remove is true or when color is null or blank, so updateBanner(id,
     * null, false) also clears the banner.
     */
    fun updateBanner(deviceId: String, color: String?, remove: Boolean): BannerResult {
        val payload = JSONObject()
            .put("deviceId", deviceId)
        if (remove || color.isNullOrBlank()) {
            payload.put("remove", true)
        } else {
            payload.put("color", color)
        }
        val (statusCode, json) = postJson("/api/banner", payload)
        if (statusCode !in 200..299) {
            return BannerResult.Err(
                when (json.optString("error")) {
                    "invalid_color" -> "Некорректный цвет"
                    "network" -> authErrorText("network")
                    else -> "Не удалось сохранить баннер"
                },
            )
        }
        // Ok(null) means the server reports no banner color, which is the expected result after a
        // removal.
        return BannerResult.Ok(json.optString("bannerColor").takeIf { it.isNotBlank() })
    }

    sealed class IdeaResult {
        data class Ok(val cooldownUntilMs: Long) : IdeaResult()
        data class Err(val message: String, val cooldownUntilMs: Long? = null) : IdeaResult()
    }

    fun submitIdea(
        deviceId: String,
        title: String,
        body: String,
        category: String,
        iface: String?,
        source: String = "phone",
        images: List<String> = emptyList(),
    ): IdeaResult {
        // The payload is sent unchanged apart from iface and images; the server-side limits are
        // reflected only through the error codes mapped below.
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("title", title)
            .put("body", body)
            .put("category", category)
            .put("source", source)
        // A missing iface is sent as an explicit JSON null instead of being left out of the
        // payload.
        if (!iface.isNullOrBlank()) payload.put("iface", iface) else payload.put("iface", JSONObject.NULL)
        if (images.isNotEmpty()) {
            val arr = JSONArray()
            // At most the first three images are sent; any further ones are dropped without
            // notice.
            images.take(3).forEach { arr.put(it) }
            payload.put("images", arr)
        }
        // Image uploads get a longer read timeout.
        val readTimeout = if (images.isNotEmpty()) 90_000 else READ_MS
        val (statusCode, json) = postJson("/api/ideas", payload, readTimeoutMs = readTimeout)
        // cooldownUntil is read on both success and failure, so an "idea_cooldown" error can tell
        // the caller when to retry.
        val cooldownRaw = json.optLong("cooldownUntil", 0L)
        val cooldownUntil = if (cooldownRaw > 0L) cooldownRaw else null
        if (statusCode !in 200..299) {
            val err = json.optString("error")
            val msg = when (err) {
                "idea_cooldown" -> "Можно отправить только одну идею раз в 30 минут"
                "body_too_long" -> "Описание слишком длинное"
                "body_required" -> "Добавь описание идеи"
                "title_required" -> "Введи название идеи"
                "title_too_long" -> "Название слишком длинное"
                "too_many_ideas" -> "Слишком много идей — подожди немного"
                "banned" -> "Аккаунт заблокирован"
                "invalid_image" -> "Не удалось прикрепить картинку"
                "image_too_large" -> "Картинка слишком большая (макс. 10 МБ)"
                "device_required" -> "Нужно войти заново"
                "network" -> authErrorText("network")
                else -> "Не удалось отправить идею"
            }
            return IdeaResult.Err(msg, cooldownUntilMs = cooldownUntil)
        }
        // Without a server timestamp, success assumes the next idea is allowed 30 × 60 × 1000 =
        // 1,800,000 ms from now.
        val readyAt = cooldownUntil ?: (System.currentTimeMillis() + 30 * 60 * 1000L)
        return IdeaResult.Ok(readyAt)
    }

    /**
     * Maps server and transport error codes to user text; unknown codes get a generic retry
     * message. The profile, avatar, banner and idea calls reuse it for "network".
     */
    fun authErrorText(code: String): String =
        when (code) {
            "email_invalid" -> "Введи нормальный email"
            "email_taken" -> "Эта почта уже привязана к другому аккаунту"
            "email_session_expired" -> "Сессия истекла. Подтверди почту заново"
            "email_send_failed" -> "Не удалось отправить письмо. Попробуй позже"
            "code_cooldown" -> "Подожди немного и запроси код снова"
            "code_wrong", "code_invalid" -> "Неверный код"
            "code_locked" -> "Слишком много попыток. Запроси новый код"
            "nick_taken" -> "Этот ник уже занят"
            "invite_used" -> "Эта ссылка уже была использована"
            "invite_revoked" -> "Эта ссылка была заменена — попроси новую"
            "invite_expired" -> "Ссылка-приглашение истекла — попроси новую"
            "invite_required" -> "Новый аккаунт можно создать только по приглашению"
            "invite_session_required", "invite_session_invalid" -> "Чтобы приглашать, войди в аккаунт ещё раз"
            "device_required" -> "Сначала войди в аккаунт"
            "nick_required" -> "Введи ник"
            "code_expired" -> "Код истёк — запроси новый"
            "network" -> "Нет соединения"
            else -> "Что-то пошло не так. Попробуй ещё раз"
        }

    // Status code 0 means the request failed before a response was received.
    private fun postJson(
        path: String,
        payload: JSONObject,
        readTimeoutMs: Int = READ_MS,
    ): Pair<Int, JSONObject> {
        // The payload is written before responseCode is read, because reading responseCode sends
        // the request and waits for the server's reply.
        return try {
            val conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                doOutput = true
                connectTimeout = CONNECT_MS
                readTimeout = readTimeoutMs
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx responses are read from errorStream so error bodies with their "error" field
            // still reach the caller. A null stream, or a response without a body, becomes "" and
            // then an empty object.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            conn.disconnect()
            code to parseJson(raw)
        } catch (_: IOException) {
            0 to JSONObject().put("error", "network")
        } catch (_: Exception) {
            0 to JSONObject().put("error", "network")
        }
    }

    /**
     * Same flow as postJson without a request body, always with the default read timeout.
     */
    private fun getJson(path: String): Pair<Int, JSONObject> {
        return try {
            val conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            conn.disconnect()
            code to parseJson(raw)
        } catch (_: IOException) {
            0 to JSONObject().put("error", "network")
        } catch (_: Exception) {
            0 to JSONObject().put("error", "network")
        }
    }

    /**
     * Blank text, or text that is not a JSON object (such as an HTML error page), becomes an empty
     * object, so the callers' opt* defaults decide the outcome.
     */
    private fun parseJson(text: String): JSONObject =
        try {
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (_: Exception) {
            JSONObject()
        }
}
