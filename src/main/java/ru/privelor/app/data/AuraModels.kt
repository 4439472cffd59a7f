/*
 * Top-level helpers that turn chat and message models into Russian display strings for the chat
 * list, reply blocks and call cards. displayChatListPreview picks a list line: a live composer
 * activity line from chatListTypingLine comes first, then fixed labels for official and saved
 * chats, then raw preview rules built on looksLikeSystemListPreview and stripChatListAuthorPrefix.
 * The call helpers all classify a message through resolveCallMessageResult, so its result strings
 * are the vocabulary shared by the labels, titles and systemPreviewText. The functions keep no
 * state.
 */
package ru.privelor.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The url check is a substring match, so ".gif" anywhere in the URL counts, for example inside a
 * query string.
 */
fun isGifAttachment(mime: String?, name: String?, url: String? = null): Boolean {
    if (mime.equals("image/gif", ignoreCase = true)) return true
    if (!name.isNullOrBlank() && name.endsWith(".gif", ignoreCase = true)) return true
    return !url.isNullOrBlank() && url.contains(".gif", ignoreCase = true)
}

fun AuraAttachment.isGif(): Boolean = isGifAttachment(mime, name, url)

/**
 * Фраза активности для строки списка: «печатает…», «записывает голосовое…» и т.п.
 * [plural] — если активны несколько участников.
 */
fun composerActivityPhrase(kind: String?, plural: Boolean = false): String = when (kind?.trim()?.lowercase()) {
    "recording" -> if (plural) "записывают голосовое…" else "записывает голосовое…"
    "media", "image", "photo" -> if (plural) "выбирают изображение…" else "выбирает изображение…"
    "audio" -> if (plural) "выбирают аудио…" else "выбирает аудио…"
    "gif" -> if (plural) "выбирают GIF…" else "выбирает GIF…"
    "video_note", "video" -> if (plural) "записывают видео…" else "записывает видео…"
    else -> if (plural) "печатают…" else "печатает…"
}

/**
 * Returns null when the DM has no channel id, the room has no activity entry, or the only active
 * users are the current user or rows with blank ids.
 */
fun chatListTypingLine(
    dm: AuraDm,
    typingByRoom: Map<String, Map<String, RoomComposerActivity>>,
    meId: String?,
): String? {
    val channelId = dm.channelId?.takeIf { it.isNotBlank() } ?: return null
    val byUser = typingByRoom[channelId] ?: return null
    val others = byUser.values.filter { row ->
        row.userId.isNotBlank() && !sameAuraUserId(row.userId, meId)
    }
    if (others.isEmpty()) return null
    // A non-typing kind from any participant wins over plain typing: one user recording and one
    // typing gives "записывают голосовое…" with plural set because two users are active.
    val aggregatedKind =
        others.firstOrNull { it.kind.isNotBlank() && it.kind != "typing" }?.kind ?: "typing"
    val phrase = composerActivityPhrase(aggregatedKind, others.size != 1)
    return if (dm.isGroupChat) {
        val names = others.map { it.nick.trim().ifBlank { "Участник" } }
        val namesJoined = if (names.size == 1) names[0] else names.joinToString(", ")
        "$namesJoined $phrase"
    } else {
        phrase
    }
}

/**
 * The checks run in order: "Вы: " marks the user's own message, while other "Вы…" starts such as
 * "Вы создали…" count as system text.
 */
fun looksLikeSystemListPreview(raw: String, isGroup: Boolean): Boolean {
    val t = raw.trim()
    if (t.isEmpty() || t.startsWith("Вы: ")) return false
    if (t.startsWith("Звонок") || t.startsWith("Приглашение")) return true
    if (t.startsWith("Вы") && !t.startsWith("Вы:")) return true
    // Группы: строка без префикса «Автор: » считается системной.
    if (isGroup && !t.contains(": ")) return true
    return false
}

/**
 * Cuts the author only when ": " sits at index 1 to 64: "Анна: привет" has index 4 and gives
 * "привет", while a colon at index 0 or past 64 leaves the text unchanged.
 */
fun stripChatListAuthorPrefix(raw: String): String {
    var t = raw.trim()
    if (t.startsWith("Вы: ")) {
        return t.removePrefix("Вы: ").trim()
    }
    val idx = t.indexOf(": ")
    if (idx in 1..64) {
        t = t.substring(idx + 2).trim()
    }
    return t
}

/**
 * @return (текст, предполагается ли индикатор «печатает…» вместо обычной строки превью)
 */
fun displayChatListPreview(
    dm: AuraDm,
    meId: String?,
    typingByRoom: Map<String, Map<String, RoomComposerActivity>> = emptyMap(),
): Pair<String, Boolean> {
    // An activity line takes priority over every other rule, including official and saved chats.
    chatListTypingLine(dm, typingByRoom, meId)?.let { typingLine ->
        return typingLine to true
    }
    val raw = dm.lastPreview.trim()
    if (dm.isOfficial) return "Что нового" to false
    if (dm.isSaved) {
        val body = dm.lastPreviewBody.trim()
        val text = body.ifBlank { stripChatListAuthorPrefix(raw) }
        return text to false
    }
    // An empty preview shows "Группа" for groups and an empty string for direct chats.
    if (raw.isEmpty()) {
        return (if (dm.isGroupChat) "Группа" else "") to false
    }
    if (looksLikeSystemListPreview(raw, dm.isGroupChat)) {
        return raw to false
    }
    // Direct chats prefer the separate body field, fall back to the raw line with its author
    // stripped, and add "Вы: " when the last author is the current user. Groups keep the raw line
    // with its author prefix.
    if (!dm.isGroupChat) {
        val body = dm.lastPreviewBody.trim().ifBlank { stripChatListAuthorPrefix(raw) }
        val line = if (sameAuraUserId(dm.lastPreviewAuthorId, meId)) "Вы: $body" else body
        return line to false
    }
    return raw to false
}

/**
 * Подпись вложения для превью в списке чатов и в блоке ответа (по типу [AuraAttachment.kind]).
 */
fun attachmentPreviewLabel(
    mime: String?,
    name: String?,
    voice: Boolean = false,
    round: Boolean = false,
): String {
    // Builds a throwaway attachment so that the kind classification of AuraAttachment is reused
    // for plain mime and name values.
    val synthetic = AuraAttachment(
        "local",
        name.orEmpty(),
        mime.orEmpty(),
        voice = voice,
    )
    return when (synthetic.kind) {
        AttachmentKind.Voice -> "Голосовое сообщение"
        AttachmentKind.Audio -> "Аудио"
        AttachmentKind.Video -> if (round) "Видеосообщение" else "Видео"
        AttachmentKind.Image -> if (synthetic.isGif()) "GIF" else "Изображение"
        // A file with neither mime nor name is labelled as an image.
        AttachmentKind.File -> if (mime.isNullOrBlank() && name.isNullOrBlank()) "Изображение" else "Файл"
    }
}

fun AuraAttachment.previewLabel(): String =
    attachmentPreviewLabel(mime, name, voice, round)

/**
 * Дополняет ответ данными исходного сообщения (текст, ник, аватар, вложение), если их не хватает для превью.
 */
fun AuraReplyTo.enrichedFrom(source: AuraMessage?): AuraReplyTo {
    // Deleted replies and a missing source stay unchanged. A source without an attachment only
    // fills in blank reply text.
    if (source == null || deleted) return this
    val sourceAtt = source.attachment ?: return copy(text = text.ifBlank { source.text })
    // The reply is enriched when it lacks the attachment flag, or when it has one but both mime
    // and text are blank. In every other case it is returned as is, and non-blank reply fields
    // always win over the source.
    val noPreviewText = !hasAttachment || (attachmentMime.isNullOrBlank() && text.isBlank())
    if (!noPreviewText) return this
    return copy(
        hasAttachment = true,
        attachmentMime = attachmentMime?.takeIf { it.isNotBlank() } ?: sourceAtt.mime?.takeIf { it.isNotBlank() },
        attachmentName = attachmentName?.takeIf { it.isNotBlank() } ?: sourceAtt.name?.takeIf { it.isNotBlank() },
        text = text.ifBlank { source.text },
        nick = nick.ifBlank { source.nick },
        avatarUrl = avatarUrl ?: source.avatarUrl,
    )
}

/**
 * The order sets precedence: call_started is always ringing, then an explicit callResult, then
 * keyword stems in the duration text or the message text ("отклон" and "отмен" match any word
 * form), then call_ended with a duration. For example, the text "Звонок без ответа" gives
 * no_answer.
 */
fun resolveCallMessageResult(message: AuraMessage): String {
    val systemKind = message.systemKind.orEmpty()
    if (systemKind == "call_started") return "ringing"
    message.callResult?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val durationText = message.callDurationText ?: message.text.orEmpty()
    if (durationText.contains("продолжительностью", ignoreCase = true)) return "answered"
    if (durationText.contains("без ответа", ignoreCase = true)) return "no_answer"
    if (durationText.contains("отклон", ignoreCase = true)) return "rejected"
    if (durationText.contains("отмен", ignoreCase = true)) return "cancelled"
    if (systemKind == "call_ended" && message.callDurationMs > 0) return "answered"
    if (systemKind == "call_ended") return "cancelled"
    return ""
}

/**
 * An empty or unknown result falls back to the cancelled label, and both answered and ringing show
 * the call direction.
 */
fun callReplyLabel(message: AuraMessage, isCaller: Boolean): String = when (resolveCallMessageResult(message)) {
    "answered", "ringing" -> if (isCaller) "Исходящий звонок" else "Входящий звонок"
    "rejected" -> "Отклонённый звонок"
    "no_answer" -> if (isCaller) "Звонок без ответа" else "Пропущенный звонок"
    "cancelled" -> "Отменённый звонок"
    else -> "Отменённый звонок"
}

fun callSystemCardTitle(message: AuraMessage): String {
    if (message.systemKind.orEmpty() == "call_started") return "Звонок"
    return when (resolveCallMessageResult(message)) {
        "rejected" -> "Отклонённый звонок"
        "no_answer" -> "Звонок без ответа"
        "cancelled" -> "Отменённый звонок"
        else -> "Звонок завершён"
    }
}

/**
 * Rounds to the nearest second: 59_600 ms becomes 60 s and "1:00", and 1_499 ms becomes "0:01".
 * Negative input clamps to "0:00", and minutes have no cap, so one hour is "60:00".
 */
fun formatCallDurationShort(ms: Long): String {
    val sec = ((ms.coerceAtLeast(0L) + 500L) / 1000L).toInt()
    val minutes = sec / 60
    val seconds = sec % 60
    val mm = minutes.toString()
    return if (minutes > 0) {
        val ss = seconds.toString().padStart(2, '0')
        "$mm:$ss"
    } else {
        "0:${seconds.toString().padStart(2, '0')}"
    }
}

/**
 * Non-positive timestamps give an empty string. The output uses the device's default locale and
 * time zone.
 */
fun formatCallSystemDateTime(ts: Long): String {
    if (ts <= 0L) return ""
    return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(ts))
}

/**
 * Precedence is group invite, then call, then other system message, then forwarded message, then
 * plain text. An answered call with a duration reads like "Звонок завершён · 1:05". A forwarded
 * message shows at most the first 160 characters of its trimmed text.
 */
fun AuraMessage.systemPreviewText(): String {
    if (isGroupInvite) {
        return text.ifBlank {
            "Приглашение в «${groupName?.takeIf { it.isNotBlank() } ?: "группу"}»"
        }
    }
    if (isCallSystem) {
        val result = resolveCallMessageResult(this)
        val title = callSystemCardTitle(this)
        return if (result == "answered" && callDurationMs > 0L) {
            "$title · ${formatCallDurationShort(callDurationMs)}"
        } else {
            callDurationText?.takeIf { it.isNotBlank() } ?: title
        }
    }
    if (isSystem) return text.ifBlank { "Системное сообщение" }
    forwardedFrom?.let { forward ->
        val quoted = forward.text.trim().take(160)
        return quoted.ifBlank { "Пересланное сообщение" }
    }
    return text
}
