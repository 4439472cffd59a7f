package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.privelor.app.AuraApplication
import ru.privelor.app.data.AuraPrefs

@Composable
internal fun TgInfoEmpty(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 180.dp)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = TelegramColors.Muted, fontSize = 14.sp)
    }
}

internal fun sharedMeta(size: Long, durationSec: Double, createdAt: Long): String =
    listOf(sharedSize(size), sharedDuration(durationSec), sharedDate(createdAt))
        .filter { it.isNotBlank() }
        .joinToString(" \u00b7 ")

private fun sharedSize(bytes: Long): String {
    // Sizes under 1 KB give an empty string, so sharedMeta leaves them out of the joined line.
    if (bytes < 1024L) return ""
    val kb = bytes / 1024.0
    if (kb < 1024.0) return "${kb.toInt()} КБ"
    val mb = kb / 1024.0
    // Below 10 MB one decimal is kept, e.g. 1536 KB gives "1.5 МБ", but 15.7 MB gives "15 МБ".
    // Locale.US keeps the decimal separator a dot.
    val value = if (mb >= 10.0) {
        mb.toInt().toString()
    } else {
        String.format(Locale.US, "%.1f", mb)
    }
    return "$value МБ"
}

private fun sharedDuration(seconds: Double): String {
    // Under half a second yields nothing. The rest is truncated, e.g. 125.9 s gives "2:05".
    if (seconds < 0.5) return ""
    val total = seconds.toInt()
    return "%d:%02d".format(total / 60, total % 60)
}

private fun sharedDate(createdAt: Long): String {
    // Zero or negative timestamps mean no date is shown.
    if (createdAt <= 0L) return ""
    return SimpleDateFormat("d MMM", Locale.forLanguageTag("ru"))
        .format(Date(createdAt))
        .replace(".", "")
}

// Host without "www.", or the whole url when no host can be parsed.
private fun linkHost(url: String): String {
    // A malformed url throws inside URI, which gives a null host and falls back to the full url.
    val host = runCatching { URI(url).host }.getOrNull().orEmpty().removePrefix("www.")
    return host.ifBlank { url }
}

// Uses the running messenger when available, otherwise stores the mute flag in prefs.
private fun applyChatNotifications(context: Context, ids: List<String>, enabled: Boolean) {
    val application = context.applicationContext as? AuraApplication
    // If messenger() throws, this is treated as no messenger, and the flag goes to prefs.
    val controller = runCatching { application?.messenger() }.getOrNull()
    if (controller != null) {
        controller.setChatNotificationsEnabled(ids, enabled)
    } else {
        AuraPrefs(context.applicationContext).setChatNotifyMuted(ids, !enabled)
    }
}

@Composable
fun TgChatNotificationsRow(channelIds: List<String>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val prefs = remember { AuraPrefs(context.applicationContext) }
    // Keyed on channelIds so that blank and duplicate ids never reach the prefs or messenger
    // calls.
    val ids = remember(channelIds) {
        channelIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }
    // Enabled only when no id is muted. An empty id list starts enabled.
    var enabled by remember(ids) { mutableStateOf(ids.none { prefs.isChatNotifyMuted(it) }) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                enabled = !enabled
                applyChatNotifications(context, ids, enabled)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgBellIcon(TelegramColors.Blue, Modifier.size(26.dp))
        Text(
            "Уведомления",
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
            color = TelegramColors.Text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        TgPurpleSwitch(enabled) { checked ->
            enabled = checked
            applyChatNotifications(context, ids, checked)
        }
    }
}
