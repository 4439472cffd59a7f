package ru.privelor.app.ui.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.media.MediaPlayer
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.privelor.app.data.AttachmentKind
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.EmojiOnlyScale
import ru.privelor.app.data.emojiOnlyScale
import ru.privelor.app.data.formatCallSystemDateTime
import ru.privelor.app.data.absoluteMediaUrl
import ru.privelor.app.data.previewLabel
import ru.privelor.app.data.systemPreviewText
import ru.privelor.app.ui.chat.FormattedMessageText
import ru.privelor.app.ui.chat.LocalAuraSelfNick
import ru.privelor.app.ui.chat.SwipeToReplyContainer
import ru.privelor.app.ui.chat.AuraPlaybackGate
import ru.privelor.app.ui.links.AuraLinkPreviewCard
import ru.privelor.app.ui.links.firstLinkIn

/**
 * One message of the Discord-like feed: author line (unless [compact]), reply, text with its link
 * preview, the attachment, poll or group invite, reactions. A tap or a long press opens the actions
 * (MessageRowPressHandler), a swipe left replies.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    message: AuraMessage,
    authorIsYou: Boolean,
    authorAvatar: String?,
    compact: Boolean,
    highlighted: Boolean,
    holding: Boolean,
    meId: String,
    selfNick: String,
    album: List<AuraMessage>?,
    replyAvatar: String?,
    onOpenProfile: () -> Unit,
    onOpenActions: () -> Unit,
    onStartReply: () -> Unit,
    onToggleReaction: (String) -> Unit,
    onJumpToMessage: (String?) -> Unit,
    onCancelUpload: (String) -> Unit,
    onOpenPhoto: (String, AuraMessage, Int, List<AuraMessage>, List<AuraMessage>) -> Unit,
    onAcceptGroupInvite: (String) -> Unit,
    onDeclineGroupInvite: (String) -> Unit,
    onVotePoll: (List<String>) -> Unit,
    onVoicePlayed: (Int) -> Unit,
    avatarBounceEnabled: Boolean,
) {
    if (message.isSystem && !message.isGroupInvite) {
        Text(
            if (message.isCallSystem) "${message.systemPreviewText()} · ${formatCallSystemDateTime(message.createdAt)}" else message.systemPreviewText(),
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            color = DiscordColors.TextMuted,
            fontSize = 13.sp,
        )
        return
    }
    val pressing = remember { mutableStateOf(false) }
    val bg = when {
        highlighted || holding || pressing.value -> DiscordColors.AccentSoft
        else -> Color.Transparent
    }
    SwipeToReplyContainer(enabled = !message.isUploading, onReply = onStartReply) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(bg)
                .pointerInput(onOpenActions, MessageRowPressHandler(onOpenActions, pressing))
                .semantics { onLongClick { onOpenActions(); true } }
                .padding(start = 16.dp, end = 16.dp, top = if (compact) 1.dp else 8.dp, bottom = 1.dp),
        ) {
            if (compact) {
                Spacer(Modifier.width(40.dp))
            } else {
                Box(Modifier.clickable(onClick = onOpenProfile)) {
                    Avatar(authorAvatar, message.nick, 40.dp, userId = message.userId)
                }
            }
            Column(Modifier.padding(start = 12.dp).fillMaxWidth()) {
                message.replyTo?.let { reply ->
                    Row(
                        Modifier.clickable { onJumpToMessage(reply.id) }.padding(bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(replyAvatar, reply.nick, 16.dp, userId = reply.userId)
                        Text(
                            if (reply.deleted) "Сообщение удалено" else "${reply.nick}: ${reply.previewSnippet()}",
                            Modifier.padding(start = 6.dp),
                            color = DiscordColors.TextMuted,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                if (!compact) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (authorIsYou) selfNick.ifBlank { message.nick } else message.nick,
                            Modifier.clickable(onClick = onOpenProfile),
                            color = DiscordColors.Text,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(message.createdAt)),
                            Modifier.padding(start = 8.dp),
                            color = DiscordColors.TextMuted,
                            fontSize = 11.sp,
                        )
                        if (message.pinned) Text("  📌", fontSize = 11.sp)
                        if (message.awaitingNetwork) PendingSendIcon(DiscordColors.TextMuted, Modifier.padding(start = 6.dp).size(11.dp))
                    }
                } else if (message.pinned || message.awaitingNetwork) {
                    // A follow-up row has no author line but keeps its pin and outbox clock.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (message.pinned) Text("  📌", fontSize = 11.sp)
                        if (message.awaitingNetwork) PendingSendIcon(DiscordColors.TextMuted, Modifier.padding(start = 6.dp).size(11.dp))
                    }
                }
                message.forwardedFrom?.let {
                    Text("Переслано от ${it.nick}", color = DiscordColors.TextMuted, fontSize = 12.sp)
                }
                val text = message.text.ifBlank { message.forwardedFrom?.text.orEmpty() }
                // A group invite's line is its card's, below.
                if (text.isNotBlank() && !message.isGroupInvite) {
                    // The signed-in nick marks mentions of me.
                    CompositionLocalProvider(LocalAuraSelfNick provides selfNick) {
                        FormattedMessageText(text, DiscordColors.TextBright, DiscordColors.Accent, messageTextSize(text, 15))
                    }
                    if (message.editedAt > 0L) Text("(изменено)", color = DiscordColors.TextMuted, fontSize = 11.sp)
                    firstLinkIn(text)?.let { AuraLinkPreviewCard(it, DiscordColors.Accent) }
                }
                MessageAttachment(message, album, onOpenPhoto, onVoicePlayed)
                message.uploadProgress?.let { progress ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(160.dp), color = DiscordColors.Accent)
                        Text(
                            "Отмена",
                            Modifier.clickable { onCancelUpload(message.id) }.padding(horizontal = 8.dp),
                            color = DiscordColors.Danger,
                            fontSize = 13.sp,
                        )
                    }
                }
                message.poll?.let { poll ->
                    Column(
                        Modifier.padding(top = 4.dp).widthIn(max = 360.dp).clip(RoundedCornerShape(8.dp))
                            .background(DiscordColors.HeaderBtn).padding(10.dp),
                    ) {
                        Text(poll.question, color = DiscordColors.Text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        val mine = poll.votedOptionId(meId)
                        poll.options.forEach { option ->
                            Text(
                                "${if (option.id == mine) "● " else "○ "}${option.text} — ${option.votes}",
                                Modifier.fillMaxWidth().clickable(enabled = !poll.closed) { onVotePoll(listOf(option.id)) }
                                    .padding(vertical = 6.dp),
                                color = DiscordColors.TextBright,
                                fontSize = 14.sp,
                            )
                        }
                        Text("Голосов: ${poll.totalVotes}", color = DiscordColors.TextMuted, fontSize = 12.sp)
                    }
                }
                if (message.isGroupInvite) {
                    Column(Modifier.padding(top = 4.dp)) {
                        Text("Приглашение в группу «${message.groupName.orEmpty()}»", color = DiscordColors.Text, fontSize = 14.sp)
                        val inviteId = message.inviteId
                        if (inviteId != null && (message.inviteStatus.isNullOrBlank() || message.inviteStatus == "pending") && message.inviteeId == meId) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text("Принять", Modifier.clickable { onAcceptGroupInvite(inviteId) }.padding(6.dp), color = DiscordColors.Online)
                                Text("Отклонить", Modifier.clickable { onDeclineGroupInvite(inviteId) }.padding(6.dp), color = DiscordColors.Danger)
                            }
                        }
                    }
                }
                if (message.reactions.isNotEmpty()) {
                    FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        message.reactions.forEach { (emoji, users) ->
                            if (users.isEmpty()) return@forEach
                            Text(
                                "$emoji ${users.size}",
                                Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(if (meId in users) DiscordColors.AccentSoft else DiscordColors.HeaderBtn)
                                    .clickable { onToggleReaction(emoji) }
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = DiscordColors.Text,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The attachment of a message: photo or album, video, round note, voice note, or a file. */
@Composable
private fun MessageAttachment(
    message: AuraMessage,
    album: List<AuraMessage>?,
    onOpenPhoto: (String, AuraMessage, Int, List<AuraMessage>, List<AuraMessage>) -> Unit,
    onVoicePlayed: (Int) -> Unit,
) {
    val att = message.attachment ?: return
    val data = message.localMediaUri?.takeIf { it.isNotBlank() } ?: absoluteMediaUrl(att.url) ?: att.url
    when {
        att.round -> RoundVideoNote(att, message.localMediaUri, 180.dp, Modifier.padding(top = 4.dp), message.uploadProgress, onPlayed = { onVoicePlayed(0) })
        att.kind == AttachmentKind.Voice -> MessageAudio(data, "Голосовое сообщение ${att.duration.toInt()} с", voice = true) { onVoicePlayed(0) }
        att.kind == AttachmentKind.Audio -> MessageAudio(data, att.name, voice = false) {}
        att.kind == AttachmentKind.Image || att.kind == AttachmentKind.Video -> {
            val items = album ?: listOf(message)
            FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items.forEachIndexed { index, item ->
                    val a = item.attachment ?: return@forEachIndexed
                    val src = item.localMediaUri?.takeIf { it.isNotBlank() } ?: absoluteMediaUrl(a.url) ?: a.url
                    // Without the size in the message the picture's own is read.
                    val context = LocalContext.current
                    val ratio by produceState(if (a.width > 0 && a.height > 0) a.width.toFloat() / a.height else 4f / 3f, src) {
                        if (a.width <= 0 || a.height <= 0) {
                            value = withContext(Dispatchers.IO) {
                                if (a.kind == AttachmentKind.Video) MessageVideoRatioProbe(context, src)(this) else probeMediaThumbRatio(context, src)
                            }
                        }
                    }
                    Box(
                        Modifier.widthIn(max = if (items.size > 1) 140.dp else 280.dp).aspectRatio(ratio.coerceIn(0.5f, 2f))
                            .semantics { contentDescription = if (a.kind == AttachmentKind.Video) "Видео" else "Фото" }
                            .clip(messageImageShape(MessageImageStyle.Default))
                            .clickable { onOpenPhoto(item.id, item, index, items, album.orEmpty()) },
                    ) {
                        val video = a.kind == AttachmentKind.Video
                        VideoPoster(if (video) (ChatMediaPoster(a) ?: src) else src, Modifier.size(280.dp), ContentScale.Crop, asImage = !video)
                        if (video) VideoPlayBadge(Modifier.align(Alignment.Center))
                    }
                }
            }
        }
        else -> Text(
            "📎 ${att.previewLabel()} · ${att.name}",
            Modifier.padding(top = 4.dp),
            color = DiscordColors.Accent,
            fontSize = 14.sp,
        )
    }
}

/**
 * A voice note or an audio file with its own player: a tap plays or pauses it, and the sound gate
 * pauses it when another sound starts. The player goes when the row leaves.
 */
@Composable
private fun MessageAudio(data: String, label: String, voice: Boolean, onPlayed: () -> Unit) {
    val context = LocalContext.current
    val soundKey = remember(data) { Any() }
    val player = remember(data) { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember(data) { mutableStateOf(false) }
    DisposableEffect(player.value) {
        if (voice) MessageVoiceNoteDisposer(soundKey, this, player.value) else MessageAudioDisposer(soundKey, this, player.value)
    }
    Text(
        "${if (playing.value) "❚❚" else "▶"}  $label",
        Modifier.padding(top = 4.dp).clip(RoundedCornerShape(16.dp)).background(DiscordColors.HeaderBtn)
            .clickable {
                val mp = player.value
                if (playing.value) {
                    runCatching { mp?.pause() }
                    playing.value = false
                    return@clickable
                }
                AuraPlaybackGate.claim(soundKey) { runCatching { player.value?.pause() }; playing.value = false }
                if (mp != null) {
                    runCatching { mp.start() }.onSuccess { playing.value = true }
                    return@clickable
                }
                val created = MediaPlayer()
                val setUp = created.runCatching {
                    setDataSource(context, Uri.parse(data))
                    setOnPreparedListener { it.start(); playing.value = true }
                    setOnCompletionListener { playing.value = false; AuraPlaybackGate.release(soundKey) }
                    prepareAsync()
                }
                if (setUp.isFailure) {
                    created.release()
                    AuraPlaybackGate.release(soundKey)
                    return@clickable
                }
                player.value = created
                onPlayed()
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = DiscordColors.Text,
        fontSize = 14.sp,
    )
}

/** The corners of a message's picture: square at the foot where a caption follows it in a bubble. */
internal fun messageImageShape(style: MessageImageStyle) = when (style) {
    MessageImageStyle.Default -> RoundedCornerShape(8.dp)
    MessageImageStyle.TelegramMediaOnly -> RoundedCornerShape(10.dp)
    MessageImageStyle.TelegramCaption -> RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomStart = 4.dp, bottomEnd = 4.dp)
    MessageImageStyle.TelegramBubble -> RoundedCornerShape(6.dp)
}

private fun ChatMediaPoster(att: ru.privelor.app.data.AuraAttachment): String? =
    att.thumb.takeIf { it.isNotBlank() }?.let { absoluteMediaUrl(it) ?: it } ?: ru.privelor.app.data.ChatMediaThumbs.poster(att.url)

/** Font size of a message's text: a message of emoji alone is drawn larger, the fewer they are. */
internal fun messageTextSize(text: String, base: Int): Int = when (emojiOnlyScale(text)) {
    EmojiOnlyScale.Jumbo -> base * 3
    EmojiOnlyScale.Large -> base * 2
    EmojiOnlyScale.Medium -> base * 3 / 2
    EmojiOnlyScale.None -> base
}
