/*
 * Builds Russian status labels for chat headers from presence, member counts and last-seen times.
 * telegramChatStatusLabel is the entry point and checks in order: typing, group member count, no
 * connection, online via telegramPeerIsOnline, then a last-seen label from formatTelegramLastSeen.
 * effectivePeerLastSeenAt merges several timestamp sources into one. An idle peer counts as online
 * for TG_TAB_AWAY_MS after going idle.
 */
package ru.privelor.app.data

/**
 * This one-minute grace is how long an idle peer still counts as online, and it is also added to
 * the idle start to estimate last seen.
 */
private const val TG_TAB_AWAY_MS = 60_000L

/** Aligns presence with [AuraUser.statusMode] (DND); empty presence falls back to [AuraUser.online]. */
fun normalizedPresence(user: AuraUser): String {
    var p = user.presence.trim().lowercase()
    if (p.isBlank()) p = if (user.online) "active" else "offline"
    // DND overrides every presence except offline, so an offline user never shows as dnd.
    if (user.statusMode.equals("dnd", ignoreCase = true) && p != "offline") return "dnd"
    return p
}

fun formatGroupMemberCount(count: Int): String {
    val n = count.coerceAtLeast(0)
    val word = when {
        // Follows Russian plural agreement: 1, 21 and 101 take the singular; 2–4 and 22–24 the
        // paucal; 11–14 and 5–20 the genitive plural. Negative counts show as 0.
        n % 10 == 1 && n % 100 != 11 -> "участник"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "участника"
        else -> "участников"
    }
    return "$n $word"
}

private fun minutesAgoLabel(minutes: Int): String {
    // Clamped to at least 1 so the label never reads zero minutes.
    val m = minutes.coerceAtLeast(1)
    val word = when {
        m % 10 == 1 && m % 100 != 11 -> "минуту"
        m % 10 in 2..4 && m % 100 !in 12..14 -> "минуты"
        else -> "минут"
    }
    return "$m $word назад"
}

fun formatTelegramLastSeen(timestamp: Long?): String {
    if (timestamp == null || timestamp <= 0L) return "был(а) давно"
    val now = System.currentTimeMillis()
    val diffSec = ((now - timestamp) / 1000L).coerceAtLeast(0L)
    if (diffSec < 60L) return "был(а) только что"
    if (diffSec < 3600L) return "был(а) ${minutesAgoLabel((diffSec / 60L).toInt())}"

    val todayStart = startOfLocalDay(now)
    val targetStart = startOfLocalDay(timestamp)
    // Adding half a day before dividing rounds to the nearest day. A 23- or 25-hour gap between
    // local midnights across a daylight saving change therefore still counts as one day.
    val dayDiff = ((todayStart - targetStart + 12L * 60L * 60L * 1000L) / (24L * 60L * 60L * 1000L)).toInt()
    val time = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        .format(java.util.Date(timestamp))
    return when {
        dayDiff <= 0 -> "был(а) в $time"
        dayDiff == 1 -> "был(а) вчера в $time"
        // Within a week the short Russian weekday is shown. Older times show day and month, with
        // the abbreviation dot removed.
        dayDiff < 7 -> {
            val day = java.text.SimpleDateFormat("EEE", java.util.Locale("ru"))
                .format(java.util.Date(timestamp))
            "был(а) $day в $time"
        }
        else -> {
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = timestamp }
            val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
            val mon = java.text.SimpleDateFormat("MMM", java.util.Locale("ru"))
                .format(java.util.Date(timestamp)).replace(".", "")
            "был(а) $day $mon"
        }
    }
}

fun telegramChatStatusLabel(
    presence: String,
    online: Boolean,
    connected: Boolean,
    lastSeenAt: Long?,
    isGroupChat: Boolean,
    memberCount: Int,
    typingNick: String?,
    idleSinceAt: Long? = null,
    typingActivity: String? = null,
): String {
    if (!typingNick.isNullOrBlank()) {
        return "$typingNick ${composerActivityPhrase(typingActivity)}"
    }
    if (isGroupChat) return formatGroupMemberCount(memberCount)
    if (!connected) return "ожидание сети"
    if (telegramPeerIsOnline(presence, online, idleSinceAt)) return "в сети"
    val p = presence.trim().lowercase()
    // A positive lastSeenAt wins. An idle peer without one is placed one grace period after its
    // idle start. With no idle start, that falls a minute in the future, which formats as "just
    // now".
    val seenAt = when {
        lastSeenAt != null && lastSeenAt > 0L -> lastSeenAt
        p == "idle" -> (idleSinceAt ?: System.currentTimeMillis()) + TG_TAB_AWAY_MS
        else -> lastSeenAt
    }
    return formatTelegramLastSeen(seenAt)
}

/**
 * Best-effort peer "last seen" (not current user activity): the newest known timestamp for that peer
 * from the presence maps, the last activity and the peer's messages in the open conversation.
 */
fun effectivePeerLastSeenAt(
    peerId: String?,
    lastSeenByUserId: Map<String, Long>,
    idleSinceByUserId: Map<String, Long> = emptyMap(),
    messages: List<AuraMessage> = emptyList(),
    lastActivityAt: Long = 0L,
    lastActivityUserId: String? = null,
): Long? {
    if (peerId.isNullOrBlank()) return null
    var best = 0L
    fun consider(ts: Long?) {
        if (ts != null && ts > best) best = ts
    }
    consider(lastSeenByUserId[peerId])
    idleSinceByUserId[peerId]?.let { consider(it + TG_TAB_AWAY_MS) }
    // Activity counts only when it belongs to the peer; system messages and other senders are
    // skipped.
    if (sameAuraUserId(lastActivityUserId, peerId)) {
        consider(lastActivityAt)
    }
    for (msg in messages) {
        if (msg.isSystem || !sameAuraUserId(msg.userId, peerId)) continue
        consider(msg.createdAt)
        consider(msg.updatedAt)
    }
    // Zero means no source had a positive timestamp, and this returns null.
    return best.takeIf { it > 0L }
}

/** Presence-based online check (respects the client idle grace). */
fun telegramPeerIsOnline(presence: String, online: Boolean, idleSinceAt: Long? = null): Boolean {
    val p = presence.trim().lowercase()
    // Idle counts as online until the grace runs out, or indefinitely when the idle start is
    // unknown. Any other presence falls back to the online flag unless it is offline.
    return when (p) {
        "active", "dnd" -> true
        "idle" -> idleSinceAt == null || (System.currentTimeMillis() - idleSinceAt) < TG_TAB_AWAY_MS
        else -> online && p != "offline"
    }
}

private fun startOfLocalDay(ts: Long): Long {
    // Truncated to midnight in the default time zone.
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = ts }
    cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
    cal.set(java.util.Calendar.MINUTE, 0)
    cal.set(java.util.Calendar.SECOND, 0)
    cal.set(java.util.Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}
