/*
 * Draws one chat message in a Telegram-like bubble, plus the day chip and its label.
 * TelegramMessageBubble either shows a centered chip for non-call system messages or builds a
 * header, upload row, time row and text as lambdas, then places them through two nested custom
 * layouts when there is media, or stacks them with poll and link preview when there is none.
 * TgBubbleMedia picks a single form of media for the message, and the voice form talks to the
 * player that the open chat provides through LocalTgVoiceListen. TgBubbleText hands the text and
 * its time footer to TgBubbleTextMeasurePolicy, which is rebuilt only when its inputs change.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import ru.privelor.app.ui.chat.LocalAuraMentionColors
import ru.privelor.app.ui.chat.LocalAuraSelfNick
import ru.privelor.app.ui.chat.parseAuraMarkdown
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.privelor.app.data.AttachmentKind
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.absoluteMediaUrl
import ru.privelor.app.data.previewLabel
import ru.privelor.app.data.systemPreviewText
import ru.privelor.app.ui.chat.ChatListTimeWithTicks
import ru.privelor.app.ui.chat.FormattedMessageText
import ru.privelor.app.ui.discord.MessageImageStyle
import ru.privelor.app.ui.discord.messageImageShape
import ru.privelor.app.ui.discord.messageTextSize
import ru.privelor.app.ui.chat.VoiceListenController
import ru.privelor.app.ui.chat.voiceSentLabel
import ru.privelor.app.ui.discord.mediaUrlForMessage
import ru.privelor.app.ui.links.AuraLinkPreviewCard
import ru.privelor.app.ui.links.YoutubePreviewStyle
import ru.privelor.app.ui.links.firstLinkIn

/** The chat's voice player, handed to the bubbles by the open chat. */
internal val LocalTgVoiceListen = staticCompositionLocalOf<VoiceListenController?> { null }

/** The day chip between messages of different days: "Сегодня", "Вчера" or the date. */
@Composable
internal fun TgDateSeparator(dayTs: Long, modifier: Modifier = Modifier, sticky: Boolean = false) {
    // A sticky chip gets a darker backdrop (0.55 alpha instead of 0.35), so it stays readable over
    // the messages scrolling beneath it.
    Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            tgDayLabel(dayTs),
            Modifier.clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = if (sticky) 0.55f else 0.35f))
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Days are compared by year and day of year in the device's default time zone, so a message from
 * 23:30 the previous evening reads "Вчера" even if it is only minutes old.
 */
internal fun tgDayLabel(ts: Long): String {
    val day = Calendar.getInstance().apply { timeInMillis = ts }
    val today = Calendar.getInstance()
    fun same(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    if (same(day, today)) return "Сегодня"
    // Calendar.add rolls over the year: on 1 January this moves today to 31 December of the
    // previous year, and the year plus day-of-year check still matches yesterday's messages.
    today.add(Calendar.DAY_OF_YEAR, -1)
    if (same(day, today)) return "Вчера"
    // A fresh Calendar is read here because today was shifted back a day; on 1 January it would
    // hold last year and would wrongly drop the year from last year's dates.
    val pattern = if (day.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) "d MMMM" else "d MMMM yyyy"
    // The Russian locale gives Russian month names whatever the device language is, and a new
    // formatter is built on each call.
    return SimpleDateFormat(pattern, Locale("ru")).format(Date(ts))
}

/**
 * One message in its bubble: sender, forward and reply headers, media or voice or poll, text,
 * reactions, time with read ticks. A press marks the message, a long press or a tap opens its menu.
 */
@Composable
fun TelegramMessageBubble(
    msg: AuraMessage,
    mine: Boolean,
    currentUserId: String,
    showSenderName: Boolean,
    compact: Boolean,
    clusterEnd: Boolean,
    isOwnNormal: Boolean,
    isRead: Boolean,
    onLongPressMessage: () -> Unit,
    onActionPressDismiss: () -> Unit,
    onActionPressAt: (Offset) -> Unit,
    onActionPressEnd: (Offset) -> Unit,
    onToggleReaction: (String) -> Unit,
    onCancelAttachmentUpload: () -> Unit,
    onPhotoClick: () -> Unit,
    album: List<AuraMessage>,
    onAlbumPhotoClick: (Int) -> Unit,
    onCancelAttachmentUploadById: (String) -> Unit,
    onJumpToMessageById: (String) -> Unit,
    onVotePoll: (String) -> Unit,
    onVoicePlayed: (String) -> Unit,
) {
    // Call system messages skip this branch and render as normal bubbles, with their preview text
    // as the body (see body below).
    if (msg.isSystem && !msg.isCallSystem) {
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
            Text(
                msg.systemPreviewText(),
                Modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.35f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
        }
        return
    }
    // Holds the bubble's latest layout coordinates, written by onGloballyPositioned on the bubble
    // and shared with the gesture handler; remember keeps the same holder across recompositions.
    val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The handler is rebuilt only when one of the four callbacks changes identity. Because it is
    // also the pointerInput key, a rebuild restarts gesture handling, so callers that pass new
    // lambdas on every recomposition restart it each time.
    val gestures = remember(onActionPressAt, onLongPressMessage, onActionPressDismiss, onActionPressEnd) {
        tgLongPressHandler(onActionPressAt, coords, onLongPressMessage, onActionPressDismiss, onActionPressEnd)
    }
    // The corner on the sender's bottom side is sharpened to 4dp only for the last bubble of a
    // cluster. The arguments are topStart, topEnd, bottomEnd, bottomStart, so own bubbles get the
    // tail at bottom end and others at bottom start.
    val tail = if (clusterEnd) 4.dp else 16.dp
    val shape = if (mine) {
        RoundedCornerShape(16.dp, 16.dp, tail, 16.dp)
    } else {
        RoundedCornerShape(16.dp, 16.dp, 16.dp, tail)
    }
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = if (compact) 1.dp else 3.dp),
        contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // onGloballyPositioned and pointerInput come after clip and background but before the
        // inner padding, so the recorded coordinates and the touch area cover the whole bubble,
        // padding included.
        Column(
            Modifier.widthIn(max = 300.dp).clip(shape)
                .background(if (mine) TelegramColors.BubbleMe else TelegramColors.Bubble)
                .onGloballyPositioned { coords.value = it }
                .pointerInput(gestures, gestures)
                // For readers of the screen a tap on the bubble opens its menu, as a touch does.
                .semantics { onClick { onActionPressEnd(Offset.Zero); true } }
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // Built as a lambda so that the same content can go into the nested media layout or
            // straight into this column.
            val header: @Composable () -> Unit = {
                Column {
                    if (showSenderName && !mine) {
                        Text(msg.nick, color = TelegramColors.Blue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                    // The forwarded text is shown only when the forwarding message has no text of
                    // its own, so a comment and the quoted text never both appear.
                    msg.forwardedFrom?.let { f ->
                        Text("Переслано от ${f.nick}", color = TelegramColors.MutedSoft, fontSize = 13.sp)
                        if (msg.text.isBlank() && f.text.isNotBlank()) Text(f.text, color = TelegramColors.Text, fontSize = 16.sp)
                    }
                    // Tapping the quote asks the chat to jump to the replied message by its id. A
                    // deleted original shows a fixed label instead of its snippet.
                    msg.replyTo?.let { r ->
                        Column(
                            Modifier.padding(vertical = 3.dp).clip(RoundedCornerShape(6.dp))
                                .background(Color.White.copy(alpha = 0.08f))
                                .clickable { onJumpToMessageById(r.id) }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        ) {
                            Text(r.nick, color = TelegramColors.Blue, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                            Text(if (r.deleted) "Сообщение удалено" else r.previewSnippet(), color = TelegramColors.Text, fontSize = 13.sp, maxLines = 1)
                        }
                    }
                }
            }
            // A missing progress counts as zero, and the fraction is truncated, so 0.456 shows
            // "Загрузка 45%".
            val uploadRow: @Composable () -> Unit = {
                if (msg.isUploading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Загрузка ${((msg.uploadProgress ?: 0f) * 100).toInt()}%", color = TelegramColors.MutedSoft, fontSize = 13.sp)
                        Text(
                            "Отмена",
                            Modifier.clickable {
                                // An album is cancelled whole: each of its photos still uploading.
                                onCancelAttachmentUpload()
                                // The current message is left out because onCancelAttachmentUpload
                                // already covers it; only its siblings that are still uploading
                                // get a cancel by id.
                                album.filter { it.id != msg.id && it.isUploading }.forEach { onCancelAttachmentUploadById(it.id) }
                            }.padding(start = 10.dp),
                            color = TelegramColors.Blue,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            // Takes a Modifier so the same row can sit in the text footer unchanged or be aligned
            // to the end when there is no text.
            val timeRow: @Composable (Modifier) -> Unit = { m ->
                Row(m, verticalAlignment = Alignment.CenterVertically) {
                    if (msg.pinned) Text("закреплено ", color = TelegramColors.MutedSoft, fontSize = 11.sp)
                    if (msg.editedAt > 0L) Text("изм. ", color = TelegramColors.MutedSoft, fontSize = 11.sp)
                    // Ticks appear only for own normal messages that are no longer waiting for the
                    // network; isRead decides whether they show as read.
                    ChatListTimeWithTicks(
                        SimpleDateFormat("HH:mm", Locale("ru")).format(Date(msg.createdAt)),
                        showTicks = isOwnNormal && !msg.awaitingNetwork,
                        read = isRead,
                        color = TelegramColors.MutedSoft,
                    )
                }
            }
            // A call system message has no text of its own here, so its system preview stands in
            // as the body and goes through the same text path.
            val body = if (msg.isCallSystem) msg.systemPreviewText() else msg.text
            // The time shares the text's last line when it fits there.
            val text: @Composable () -> Unit = { if (body.isNotBlank()) TgBubbleText(body) { timeRow(Modifier) } }
            // Taken when the album has two or more photos or the message resolves to a media URL.
            // This branch shows no poll and no link preview.
            if (album.size > 1 || mediaUrlForMessage(msg) != null) {
                // The header above and the caption below take the media's width.
                Layout({
                    header()
                    // The inner layout gets the media first and the upload row plus caption
                    // second, and MediaThenCaptionPolicy receives them in that order.
                    Layout({
                        TgBubbleMedia(msg, album, currentUserId, onPhotoClick, onAlbumPhotoClick, onVoicePlayed)
                        Column { uploadRow(); text() }
                    }, measurePolicy = MediaThenCaptionPolicy)
                }, measurePolicy = TgHeaderThenMediaPolicy)
            } else {
                header()
                TgBubbleMedia(msg, album, currentUserId, onPhotoClick, onAlbumPhotoClick, onVoicePlayed)
                uploadRow()
                // The dot marks the current user's choice. Rows stop taking taps once the poll is
                // closed, and per-option counts appear only after the user has voted.
                msg.poll?.let { poll ->
                    Text(poll.question, color = TelegramColors.Text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    val voted = poll.votedOptionId(currentUserId)
                    poll.options.forEach { o ->
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = !poll.closed) { onVotePoll(o.id) }.padding(vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(if (o.id == voted) "● " else "○ ", color = TelegramColors.Blue, fontSize = 15.sp)
                            Text(o.text, Modifier.weight(1f), color = TelegramColors.Text, fontSize = 15.sp)
                            if (voted != null) Text("${o.votes}", color = TelegramColors.MutedSoft, fontSize = 13.sp)
                        }
                    }
                    Text("Голосов: ${poll.totalVotes}", color = TelegramColors.MutedSoft, fontSize = 12.sp)
                }
                text()
                // Only the first link found in the body gets a preview card.
                firstLinkIn(body)?.let { AuraLinkPreviewCard(it, Color(0xFF8FC7FF), youtubeStyle = YoutubePreviewStyle.Telegram) }
            }
            // Each chip shows the emoji and how many users reacted. It is filled blue when the
            // current user is among them, and a tap toggles that reaction.
            if (msg.reactions.isNotEmpty()) {
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    msg.reactions.forEach { (emoji, users) ->
                        val own = users.any { it == currentUserId }
                        Text(
                            "$emoji ${users.size}",
                            Modifier.clip(RoundedCornerShape(12.dp))
                                .background(if (own) TelegramColors.Blue else Color.White.copy(alpha = 0.12f))
                                .clickable { onToggleReaction(emoji) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = TelegramColors.Text,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
            // With text, the time sits in the text footer; without it, the time goes on its own
            // end-aligned row, for example under a photo with no caption.
            if (body.isBlank()) timeRow(Modifier.align(Alignment.End))
        }
    }
}

/** The photo, album, video, voice note or file of a message. */
@Composable
private fun TgBubbleMedia(
    msg: AuraMessage,
    album: List<AuraMessage>,
    currentUserId: String,
    onPhotoClick: () -> Unit,
    onAlbumPhotoClick: (Int) -> Unit,
    onVoicePlayed: (String) -> Unit,
) {
    val att = msg.attachment
    // Each album photo is a 96dp cropped square, and its index is passed to onAlbumPhotoClick. The
    // early return skips the single-attachment cases.
    if (album.size > 1) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            album.forEachIndexed { i, m ->
                AsyncImage(
                    mediaUrlForMessage(m),
                    "Фото ${i + 1}",
                    Modifier.size(96.dp).clip(messageImageShape(MessageImageStyle.TelegramBubble)).clickable { onAlbumPhotoClick(i) },
                    contentScale = ContentScale.Crop,
                )
            }
        }
        return
    }
    val url = mediaUrlForMessage(msg)
    // The order of the branches matters: voice is checked before the round video and URL cases, so
    // a voice attachment that also has a URL is never drawn as an image.
    when {
        att == null && url == null -> Unit
        // A message counts as voice either by its attachment kind or by the voice flag.
        att?.kind == AttachmentKind.Voice || att?.voice == true -> {
            val listen = LocalTgVoiceListen.current
            // The label is dimmed once anyone other than the sender appears in playedBy.
            val played = att.playedBy.any { it != msg.userId }
            Column {
                Row(
                    Modifier.clickable {
                        // A URL that cannot be made absolute ends the tap without playing and
                        // without reporting a play.
                        val src = absoluteMediaUrl(att.url) ?: return@clickable
                        // The duration is in seconds and the player takes milliseconds, so 12.5
                        // becomes 12500.
                        listen?.play(src, msg.id, msg.nick, voiceSentLabel(msg.createdAt), (att.duration * 1000).toLong())
                        // Only plays of other people's messages are reported; listening to one's
                        // own note is not.
                        if (msg.userId != currentUserId) onVoicePlayed(msg.id)
                    }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pause glyph appears only while this message owns the player and it is
                    // playing; any other note shows play.
                    Text(if (listen?.isOwner(msg.id) == true && listen.playing) "❚❚ " else "▶ ", color = TelegramColors.Text, fontSize = 18.sp)
                    // The seconds are truncated first, so 75.9 shows as "1:15".
                    Text(
                        "Голосовое сообщение · ${att.duration.toInt() / 60}:${"%02d".format(att.duration.toInt() % 60)}",
                        color = if (played) TelegramColors.MutedSoft else TelegramColors.Text,
                        fontSize = 14.sp,
                    )
                }
                // The playing note's progress; a tap on it seeks there.
                if (listen?.isOwner(msg.id) == true) {
                    // A tap seeks to its x over the bar's width, so x 90 on a 180-pixel bar gives
                    // 0.5. The lower line spans the full track and the upper one stops at
                    // listen.progress, read on each draw.
                    Box(
                        Modifier.width(180.dp).height(14.dp)
                            .pointerInput(msg.id) { detectTapGestures { at -> listen.seekRatio(msg.id, at.x / size.width) } }
                            .drawBehind {
                                val y = size.height / 2
                                drawLine(TelegramColors.MutedSoft, Offset(0f, y), Offset(size.width, y), 2.dp.toPx())
                                drawLine(TelegramColors.Text, Offset(0f, y), Offset(size.width * listen.progress, y), 2.dp.toPx())
                            },
                    )
                }
            }
        }
        // A round video shows only a text label in a black 160dp circle, with the top padding
        // pushing it down near the middle. A tap uses the photo callback.
        att?.round == true -> Text(
            "Видеосообщение",
            Modifier.size(160.dp).clip(RoundedCornerShape(80.dp)).background(Color.Black).clickable(onClick = onPhotoClick)
                .padding(top = 70.dp),
            color = TelegramColors.Text,
            fontSize = 13.sp,
        )
        // The crop shape depends on whether the message has a caption, so a captioned image can
        // join the text below it.
        url != null -> AsyncImage(
            url,
            att?.previewLabel() ?: "Фото",
            Modifier.widthIn(max = 280.dp).size(220.dp)
                .clip(messageImageShape(if (msg.text.isBlank()) MessageImageStyle.TelegramMediaOnly else MessageImageStyle.TelegramCaption))
                .clickable(onClick = onPhotoClick),
            contentScale = ContentScale.Crop,
        )
        // The attachment name is shown when it is not blank, otherwise its preview label.
        att != null -> Text("📎 ${att.name.ifBlank { att.previewLabel() }}", color = TelegramColors.Text, fontSize = 15.sp)
    }
}

/** Message text with the time footer laid out by [TgBubbleTextMeasurePolicy]. */
@Composable
private fun TgBubbleText(body: String, footer: @Composable () -> Unit) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val mentionColors = LocalAuraMentionColors.current
    val selfNick = LocalAuraSelfNick.current
    // The policy and its parsed text are rebuilt only when the body, measurer, density, mention
    // colors or own nick change. The line height scales with the font size, so size 16 gets 21sp.
    val policy = remember(body, measurer, density, mentionColors, selfNick) {
        val annotated = parseAuraMarkdown(body, TelegramColors.Text, Color(0xFF8FC7FF), emptySet(), mentionColors, selfNick)
        val style = TextStyle(fontSize = messageTextSize(body, 16).sp, lineHeight = (messageTextSize(body, 16) * 21 / 16).sp)
        // The 280dp width cap and the 6dp gap are converted to pixels with the current density
        // before the policy receives them.
        with(density) { TgBubbleTextMeasurePolicy(280.dp.roundToPx(), measurer, annotated, style, 6.dp.roundToPx()) }
    }
    // Layout passes its children to the policy in emission order: the formatted text first, then
    // the footer.
    Layout({
        FormattedMessageText(body, TelegramColors.Text, Color(0xFF8FC7FF), messageTextSize(body, 16))
        footer()
    }, measurePolicy = policy)
}
