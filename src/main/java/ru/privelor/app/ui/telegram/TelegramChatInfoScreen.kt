package ru.privelor.app.ui.telegram

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.AttachmentKind
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.absoluteMediaUrl
import ru.privelor.app.ui.discord.HeaderIconButton
import ru.privelor.app.ui.discord.OpenableAvatar
import ru.privelor.app.ui.discord.formatMemberSince
import ru.privelor.app.ui.discord.mediaUrlForMessage
import ru.privelor.app.ui.links.auraUrlPattern

private val InfoBg = androidx.compose.ui.graphics.Color(0xFF0F0F0F)

private val InfoCard = androidx.compose.ui.graphics.Color(0xFF212121)

private val InfoLabel = androidx.compose.ui.graphics.Color(0xFFA99AF0)

private val InfoTabIdle = androidx.compose.ui.graphics.Color(0xFFAAAAAA)

private val InfoTabActiveBg = androidx.compose.ui.graphics.Color(0x388774E1)

private val InfoTabActiveText = androidx.compose.ui.graphics.Color(0xFFC5B6F5)

private val InfoTabsBg = androidx.compose.ui.graphics.Color(0xFF212121)

/**
 * Экран информации о чате: шапка с кнопкой «назад», аватар и имя собеседника (или «Избранное»),
 * сведения о нём с настройкой уведомлений и вкладки с общими медиа, файлами, ссылками, музыкой и голосовыми.
 */
@Composable
fun TelegramChatInfoScreen(
    peer: AuraUser,
    channelId: String,
            statusLabel: String,
    messages: List<AuraMessage>,
    saved: Boolean = false,
    onBack: () -> Unit,
    onOpenPhoto: (images: List<String>, startIndex: Int, videos: List<Boolean>) -> Unit,
            onJumpToMessage: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Intercepts system back so it runs onBack instead of the default back behaviour.
    BackHandler(onBack = onBack)

    // Plain remember: the selected tab survives recomposition but resets to Media when the
    // composition is recreated.
    var tab by remember { mutableStateOf(TgInfoTab.Media) }
    // Избранное — техничный канал с собой: медиа/файлы/музыка/голосовые/ссылки собираются так же, как в обычном чате.
    val displayName = if (saved) "Избранное" else peer.nick.ifBlank { "Пользователь" }
    // Saved messages have no bio. The card that shows it is hidden for saved anyway.
    val bio = if (saved) "" else peer.bio.trim()
    // Reformatted only when createdAt changes.
    val memberSince = remember(peer.createdAt) { formatMemberSince(peer.createdAt) }

    // Keeps only image and video attachments, paired with a flag that is true for video. The URL
    // is resolved through mediaUrlForMessage, then absoluteMediaUrl, then the raw non-blank URL.
    // Items with no usable URL are dropped, so indexes here need not match message indexes.
    val media = remember(messages) {
        messages.mapNotNull { m ->
            val a =
                m.attachment ?: return@mapNotNull null
            if (a.kind != AttachmentKind.Image && a.kind != AttachmentKind.Video)
            return@mapNotNull null
            (mediaUrlForMessage(m)
                ?: absoluteMediaUrl(a.url)
                ?: a.url.takeIf { it.isNotBlank() })?.let { url ->
            url to (a.kind == AttachmentKind.Video)
        }
        }.asReversed()
    }

    // asReversed gives a reversed view of the filtered list in the same order as the media grid.
    // Recomputed only when the messages list instance changes.
    val filesList = remember(messages) { messages.filter { it.attachment?.kind == AttachmentKind.File }.asReversed() }

    val musicList = remember(messages) { messages.filter { it.attachment?.kind == AttachmentKind.Audio }.asReversed() }

    val voiceList = remember(messages) { messages.filter { it.attachment?.kind == AttachmentKind.Voice }.asReversed() }

    val linksList = remember(messages) {
        // Messages are reversed before flattening, so links come in reverse message order while
        // links within one message keep their text order. trimEnd drops trailing punctuation the
        // pattern can capture, e.g. "site.ru/a)." becomes "site.ru/a".
        messages.asReversed().flatMap { m ->
        auraUrlPattern.findAll(m.text).map { mr ->
        TgInfoLink(
            messageId = m.id,
            url = mr.value.trimEnd('.', ',', ')', ']')
        )
    }.toList()
    }
    }

    // The background comes before the system bar paddings so it also fills the area behind the
    // status and navigation bars.
    Column(modifier = modifier.fillMaxSize().background(InfoBg).statusBarsPadding().navigationBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HeaderIconButton(onBack, 44.dp) {
                HeaderBackArrowIcon()
            }
            Text(
                "Информация",
                color = TelegramColors.Text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 4.dp)
            )
        }

        // Всё ниже шапки — в одном вертикальном скролле.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // Блок с аватаром, именем и статусом.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (saved) {
                    SavedBookmarkAvatar(122.dp)
                } else {
                    // The wrapper is remembered per onOpenPhoto so the avatar gets a stable lambda
                    // across recompositions. It opens a single image at index 0, never as video.
                    OpenableAvatar(
                        peer.resolvedAvatar(),
                        displayName,
                        122.dp,
                        peer.id,
                        hasNoPhotoText = "Нет фото профиля",
                        onOpenPhoto = remember(onOpenPhoto) {
                            { image: String -> onOpenPhoto(listOf(image), 0, listOf(false)) }
                        }
                    )
                }
                Text(
                    text = displayName,
                    color = TelegramColors.Text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.padding(horizontal = 24.dp).padding(top = 14.dp)
                )
                // A blank status adds no line and no extra top padding.
                if (statusLabel.isNotBlank()) {
                    Text(
                        text = statusLabel,
                        color = TelegramColors.MutedSoft,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }

            // The Saved chat has no peer profile, so the bio, member-since and notifications card
            // is not shown.
            if (!saved) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).clip(RoundedCornerShape(14.dp))
                        .background(InfoCard)
                ) {
                    if (bio.isNotBlank()) {
                        TgInfoMetaBlock("О себе", bio)
                    }
                    // Shown even when the bio is blank. The string comes from formatMemberSince as
                    // is.
                    TgInfoMetaBlock("В числе участников с", memberSince)
                    TgChatNotificationsRow(
                        listOf(channelId),
                        Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
                    )
                }
            }

            // Вкладки медиа, файлов, ссылок, музыки и голосовых и содержимое выбранной вкладки.
            Column(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 12.dp, end = 10.dp, bottom = 12.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(
                            RoundedCornerShape(
                                16.dp
                            )
                        )
                        .background(InfoTabsBg)
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tabs appear in the declaration order of TgInfoTab.
                    for (t in TgInfoTab.entries) {
                        val active = tab == t
                        val tabLabel = t.label
                        Text(
                            text = tabLabel,
                            color = if (active) InfoTabActiveText else InfoTabIdle,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.clip(RoundedCornerShape(999.dp))
                                .background(if (active) InfoTabActiveBg else androidx.compose.ui.graphics.Color.Transparent)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { tab = t }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        )
                    }
                }
                // The minimum height keeps an empty tab from collapsing the area under the tab
                // row.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp).clip(RoundedCornerShape(16.dp))
                        .background(InfoBg)
                        .heightIn(min = 180.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    when (tab) {
                        TgInfoTab.Media -> TgInfoMediaGrid(media, onOpenPhoto)
                        TgInfoTab.Files -> TgSharedRows(
                            "Нет файлов",
                            filesList.map { m ->
                                val a = m.attachment
                                // Files have no duration, so 0.0 is passed; a missing size becomes
                                // 0.
                                TgSharedRow(
                                    m.id,
                                    TgSharedKind.File,
                                    a?.name?.takeIf { it.isNotBlank() } ?: "Файл",
                                    sharedMeta(a?.size ?: 0L, 0.0, m.createdAt)
                                )
                            },
                            onJumpToMessage
                        )
                        // Every link row carries its message id, so several links from one message
                        // all jump to the same message. The title is the host and the subtitle is
                        // the full URL.
                        TgInfoTab.Links -> TgSharedRows(
                            "Нет ссылок",
                            linksList.map { l ->
                                TgSharedRow(
                                    l.messageId,
                                    TgSharedKind.Link,
                                    l.url.linkHost(),
                                    l.url
                                )
                            },
                            onJumpToMessage
                        )
                        TgInfoTab.Music -> TgSharedRows(
                            "Нет музыки",
                            musicList.map { m ->
                                val a = m.attachment
                                TgSharedRow(
                                    m.id,
                                    TgSharedKind.Music,
                                    a?.name?.takeIf { it.isNotBlank() }
                                        ?: m.text.takeIf { it.isNotBlank() } ?: "Аудио",
                                    sharedMeta(a?.size ?: 0L, a?.duration ?: 0.0, m.createdAt)
                                )
                            },
                            onJumpToMessage
                        )
                        TgInfoTab.Voice -> TgSharedRows(
                            "Нет голосовых",
                            voiceList.map { m ->
                                val a = m.attachment
                                // Voice rows pass size 0, so only the duration and the date feed
                                // the meta line.
                                TgSharedRow(
                                    m.id,
                                    TgSharedKind.Voice,
                                    "Голосовое сообщение",
                                    sharedMeta(0L, a?.duration ?: 0.0, m.createdAt)
                                )
                            },
                            onJumpToMessage
                        )
                    }
                }
            }
        }
    }
}
