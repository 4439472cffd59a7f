package ru.privelor.app.ui.call

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.VoiceCallParticipant
import ru.privelor.app.ui.discord.Avatar
import ru.privelor.app.ui.telegram.TelegramColors

/** One member of a group call in the Telegram look; [muted] is this device's microphone, shown on the own row. */
@Composable
fun TelegramGroupPersonRow(p: VoiceCallParticipant, avatarUrl: String?, muted: Boolean) {
    val status = when {
        p.self && muted -> "микрофон выключен"
        p.speaking -> "говорит"
        p.ringing -> "вызов…"
        !p.connected -> "подключается…"
        p.screenSharing -> "показывает экран"
        p.videoActive -> "с камерой"
        else -> "слушает"
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatarUrl, p.nick, 42.dp, userId = p.id)
        Column(Modifier.padding(start = 12.dp)) {
            Text(if (p.self) "${p.nick} (вы)" else p.nick, color = TelegramColors.Text, fontSize = 16.sp)
            Text(status, color = if (p.speaking) TelegramColors.Blue else TelegramColors.Muted, fontSize = 13.sp)
        }
    }
}
