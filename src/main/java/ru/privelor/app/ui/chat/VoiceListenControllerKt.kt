/*
 * Holds the shared display helpers for the voice player: a composition local with empty default
 * metadata, the list of selectable speeds, and formatters for the sent-time label and the speed
 * badge.
 */
@file:JvmName("VoiceListenControllerKt")

package ru.privelor.app.ui.chat

/** Метаданные заголовка голосового (автор / время отправки);
 *  по умолчанию пустые. */
internal val LocalVoiceListenMeta = androidx.compose.runtime.staticCompositionLocalOf {
    VoiceListenMeta("", 0L)
}

internal val VoiceSpeedChoices = listOf(
    VoiceSpeedChoice(0.5f, "медленно"),
    VoiceSpeedChoice(1f, "стандарт"),
    VoiceSpeedChoice(1.5f, "быстро"),
    VoiceSpeedChoice(2f, "очень быстро"),
    VoiceSpeedChoice(3f, "сверхбыстро"),
)

/**
 * Returns "" for timestamps of zero or below. Otherwise it gives "HH:mm" for the current calendar
 * day and "d MMMM, HH:mm" for other days, both formatted in Russian.
 */
internal fun voiceSentLabel(ts: Long): String {
    if (ts <= 0L) return ""
    val date = java.util.Date(ts)
    val time = java.text.SimpleDateFormat("HH:mm", java.util.Locale("ru")).format(date)
    val now = java.util.Calendar.getInstance()
    val sent = java.util.Calendar.getInstance().also { it.timeInMillis = ts }
    val sameDay = now.get(java.util.Calendar.YEAR) == sent.get(java.util.Calendar.YEAR) &&
        now.get(java.util.Calendar.DAY_OF_YEAR) == sent.get(java.util.Calendar.DAY_OF_YEAR)
    return if (sameDay) time else "${java.text.SimpleDateFormat("d MMMM", java.util.Locale("ru")).format(date)}, $time"
}

/**
 * Snaps to a listed choice within 0.05, so 1.52 becomes "1.5x" and 2f becomes "2x" without a
 * trailing ".0".
 */
internal fun voiceSpeedText(speed: Float): String {
    val value = VoiceSpeedChoices.firstOrNull { kotlin.math.abs(it.speed - speed) < 0.05f }?.speed ?: speed
    val compact = if (value == value.toInt().toFloat()) value.toInt().toString() else value.toString()
    return "${compact}x"
}
