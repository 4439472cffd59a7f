/*
 * Builds a chat information screen in Compose with a header, the peer's avatar and name (or a
 * bookmark tile for saved messages), a card with bio, join date and a notification switch, and a
 * tab strip over shared content. The composable derives the media, file, music, voice and link
 * lists from `messages` once per list instance, each reversed against the given order. The
 * selected tab lives in one `MutableState`: it is read through `currentTab` and written through
 * `tabSelected` and `selectTab`, and every write recomposes the content box. Shared rows build
 * their subtitle with `sharedMeta`, which joins size, duration and date and drops blank parts. The
 * notification row reads mute flags from `AuraPrefs` and writes each change through the app's
 * messenger, or through prefs when no messenger can be obtained.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.privelor.app.AuraApplication
import ru.privelor.app.data.AttachmentKind
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.absoluteMediaUrl
import ru.privelor.app.ui.discord.HeaderIconButton
import ru.privelor.app.ui.discord.OpenableAvatar
import ru.privelor.app.ui.discord.VideoPlayBadge
import ru.privelor.app.ui.discord.VideoPoster
import ru.privelor.app.ui.discord.formatMemberSince
import ru.privelor.app.ui.discord.mediaUrlForMessage
import ru.privelor.app.ui.links.auraUrlPattern

/**
 * Colour constants of this screen, written as ARGB hex with the alpha byte first.
 */
private val InfoBg = androidx.compose.ui.graphics.Color(0xFF0F0F0F)

private val InfoCard = androidx.compose.ui.graphics.Color(0xFF212121)

private val InfoLabel = androidx.compose.ui.graphics.Color(0xFFA99AF0)

private val InfoTabIdle = androidx.compose.ui.graphics.Color(0xFFAAAAAA)

/**
 * Its alpha byte is below 0xFF, unlike most colours here, so the active tab pill is a translucent
 * tint over the strip background.
 */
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
            onJumpToMessage: (String) -> Unit = ::onTextIgnored,
    modifier: Modifier = Modifier
) {
    // The system back gesture calls the same `onBack` as the header button.
    BackHandler(onBack = onBack)

    // Created with `remember` and not `rememberSaveable`, so the screen opens on Media and loses
    // the chosen tab if the composition is recreated.
    val tabState = remember { mutableStateOf(TgInfoTab.Media) }
    // The state value is read during composition, so every tab change recomposes the `when` below.
    val tab = currentTab(tabState)
    // Избранное — техничный канал с собой: медиа/файлы/музыка/голосовые/ссылки собираются так же, как в обычном чате.
    val displayName = if (saved) "Избранное" else peer.nick.ifBlank { "Пользователь" }
    // Saved messages get an empty bio, and the whole info card below is skipped for them anyway.
    val bio = if (saved) "" else peer.bio.trim()
    // Recomputed only when the timestamp changes, not on every recomposition.
    val memberSince = remember(peer.createdAt) { formatMemberSince(peer.createdAt) }

    // Each entry pairs a URL with an isVideo flag. Messages without an attachment, and any kind
    // other than Image or Video, are dropped. The URL is taken from `mediaUrlForMessage`, then
    // `absoluteMediaUrl`, then the raw non-blank url. If all three give null, the message is
    // dropped as well.
    val media = remember(messages) {
        messages.mapNotNull { m ->
            val a =
                m.attachment ?: return@mapNotNull null
            // Filter step: only image and video attachments continue to the URL lookup.
            if (a.kind != AttachmentKind.Image && a.kind != AttachmentKind.Video)
            return@mapNotNull null
            (mediaUrlForMessage(m)
                ?: absoluteMediaUrl(a.url)
                ?: a.url.takeIf { it.isNotBlank() })?.let { url ->
            url to (a.kind == AttachmentKind.Video)
        }
        }.asReversed()
    }

    // Like the other derived lists, this one is keyed on the `messages` instance, so passing a new
    // list recomputes it. `asReversed` returns a reversed view, not a copy.
    val filesList = remember(messages) { messages.filter { it.attachment?.kind == AttachmentKind.File }.asReversed() }

    // Audio attachments feed the Music tab.
    val musicList = remember(messages) { messages.filter { it.attachment?.kind == AttachmentKind.Audio }.asReversed() }

    // Voice attachments feed the Voice tab; they are kept apart from Audio by kind alone.
    val voiceList = remember(messages) { messages.filter { it.attachment?.kind == AttachmentKind.Voice }.asReversed() }

    // Messages are reversed before `flatMap`, so the message order is reversed while links inside
    // one message keep their text order. A message with no match adds nothing.
    val linksList = remember(messages) {
        messages.asReversed().flatMap { m ->
        auraUrlPattern.findAll(m.text).map { mr -> toInfoLink(m, mr) }.toList()
    }
    }

    // Status and navigation bar padding keep the header and the last rows clear of the system
    // bars.
    Column(modifier = modifier.fillMaxSize().background(InfoBg).statusBarsPadding().navigationBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button shares `onBack` with `BackHandler`, so both exits behave the same.
            HeaderIconButton(onBack, 44.dp, content = HeaderBackArrowIcon)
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
                // Saved messages show a drawn bookmark tile in place of a profile photo, and the
                // photo cannot be opened.
                if (saved) {
                    SavedBookmarkAvatar(122.dp)
                } else {
                    // A tap on the avatar goes through `openLink`, which opens the viewer with
                    // this one image at index 0.
                    OpenableAvatar(
                        peer.resolvedAvatar(),
                        displayName,
                        122.dp,
                        peer.id,
                        hasNoPhotoText = "Нет фото профиля",
                        onOpenPhoto = remember(onOpenPhoto) {
                            { image: String -> openLink(onOpenPhoto, image) }
                        }
                    )
                }
                // Long names wrap to two lines and are then cut with an ellipsis.
                Text(
                    text = displayName,
                    color = TelegramColors.Text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.padding(horizontal = 24.dp).padding(top = 14.dp)
                )
                // A blank status, for example when none is known, hides the line completely.
                if (statusLabel.isNotBlank()) {
                    Text(
                        text = statusLabel,
                        color = TelegramColors.MutedSoft,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }

            // Only a real peer gets the card with bio, join date and notifications.
            if (!saved) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).clip(RoundedCornerShape(14.dp))
                        .background(InfoCard)
                ) {
                    if (bio.isNotBlank()) {
                        TgInfoMetaBlock("О себе", bio)
                    }
                    // Unlike the bio, this block has no blank check, so it shows even when
                    // `formatMemberSince` returns an empty string.
                    TgInfoMetaBlock("В числе участников с", memberSince)
                    // The row receives a one-item list. It trims and drops blank ids itself, so a
                    // blank `channelId` leaves it with no ids.
                    TgChatNotificationsRow(
                        listOf(channelId),
                        Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
                    )
                }
            }

            // Вкладки медиа, файлов, ссылок, музыки и голосовых и содержимое выбранной вкладки.
            Column(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 12.dp, end = 10.dp, bottom = 12.dp)) {
                // The strip scrolls sideways when the five labels do not fit the width.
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
                    // Tabs appear in the declaration order of `TgInfoTab`.
                    for (t in TgInfoTab.entries) {
                        val active = tab == t
                        val tabLabel = t.label
                        // Each tab gets its own remembered interaction source, tied to its
                        // position in this loop. `indication = null` means taps show no ripple.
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
                                ) { tabSelected(t, tabState) }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        )
                    }
                }
                // The minimum height of 180dp keeps the box from collapsing when a tab has few or
                // no rows.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp).clip(RoundedCornerShape(16.dp))
                        .background(InfoBg)
                        .heightIn(min = 180.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Each branch maps its source list to `TgSharedRow` values, except Media,
                    // which uses its own grid.
                    when (tab) {
                        TgInfoTab.Media -> TgInfoMediaGrid(media, onOpenPhoto)
                        TgInfoTab.Files -> TgSharedRows(
                            "Нет файлов",
                            filesList.map { m ->
                                val a = m.attachment
                                // The title falls back to "Файл" when the name is null or blank. A
                                // duration of 0.0 keeps the meta to size and date.
                                TgSharedRow(
                                    m.id,
                                    TgSharedKind.File,
                                    a?.name?.takeIf { it.isNotBlank() } ?: "Файл",
                                    sharedMeta(a?.size ?: 0L, 0.0, m.createdAt)
                                )
                            },
                            onJumpToMessage
                        )
                        // The title is the host of the link and the subtitle is the full URL.
                        // `TgSharedRows` draws link subtitles in blue.
                        TgInfoTab.Links -> TgSharedRows(
                            "Нет ссылок",
                            linksList.map { l ->
                                TgSharedRow(
                                    l.messageId,
                                    TgSharedKind.Link,
                                    linkHost(l.url),
                                    l.url
                                )
                            },
                            onJumpToMessage
                        )
                        TgInfoTab.Music -> TgSharedRows(
                            "Нет музыки",
                            musicList.map { m ->
                                val a = m.attachment
                                // The title falls back from the attachment name to the message
                                // text and then to "Аудио".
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
                                // A size of 0 makes `sharedSize` return empty, so voice rows show
                                // only duration and date.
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

/**
 * Shows one labelled fact, with a small tinted label above a 15sp value that may wrap.
 */
@Composable
internal fun TgInfoMetaBlock(label: String, value: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(label, color = InfoLabel, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(value, color = TelegramColors.Text, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp), lineHeight = 20.sp)
    }
}

/**
 * Reads the tab in the caller's composition, so the read subscribes that scope to changes.
 */
private fun currentTab(state: MutableState<TgInfoTab>): TgInfoTab = state.value

/**
 * Default for `onJumpToMessage`: shared rows are still drawn, but a tap on them does nothing.
 */
private fun onTextIgnored(it: String) = Unit

// Opens a single URL in the viewer, starting at index 0 with no extra items.
private fun openLink(openViewer: (List<String>, Int, List<Boolean>) -> Unit, url: String) =
    openViewer(listOf(url), 0, emptyList())

/**
 * Group 1 of `auraUrlPattern` is taken as the URL. `trimEnd` strips every trailing character from
 * the set, repeating until none is left. For example, "site.org/a)." becomes "site.org/a". A URL
 * that really ends in ')' or ']' also loses that character.
 */
private fun toInfoLink(m: AuraMessage, mr: MatchResult): TgInfoLink {
    // Drop trailing punctuation that the URL pattern picked up from the surrounding text.
    val url = mr.groupValues[1].trimEnd('.', ',', ';', ')', ']', '»', '"', '\'')
    // The message id is kept so a tap on the link row can jump to its message.
    return TgInfoLink(m.id, url, m.createdAt)
}

/**
 * Click handler of a tab label; it only forwards to `selectTab`.
 */
private fun tabSelected(tab: TgInfoTab, state: MutableState<TgInfoTab>) {
    selectTab(state, tab)
}

private fun selectTab(state: MutableState<TgInfoTab>, tab: TgInfoTab) {
    // The write triggers recomposition of every scope that read `tabState`.
    state.value = tab
}

/** The icon of the info header's back button: one shared lambda, so the header holds no lambda of its own. */
private val HeaderBackArrowIcon: @Composable () -> Unit = TelegramChatInfoIcons.closeIcon

/** The avatar of saved messages: a round tile with a bookmark in it. */
@Composable
internal fun SavedBookmarkAvatar(diameter: Dp) {
    // The bookmark canvas is 1/2.5 of the diameter, for example 48.8dp inside a 122dp tile.
    Box(Modifier.size(diameter).clip(CircleShape).background(TelegramColors.Blue), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(diameter / 2.5f)) {
            drawPath(
                Path().apply {
                    // The bookmark outline runs across the top from 20% to 80% of the width and
                    // down both sides. A notch then rises to 72% of the height at the middle,
                    // which forms the tail. The path is filled white.
                    moveTo(size.width * 0.2f, 0f)
                    lineTo(size.width * 0.8f, 0f)
                    lineTo(size.width * 0.8f, size.height)
                    lineTo(size.width * 0.5f, size.height * 0.72f)
                    lineTo(size.width * 0.2f, size.height)
                    close()
                },
                Color.White,
            )
        }
    }
}

// Media grid of a chat: an empty notice when there is nothing to show,
// otherwise three square tiles per row, each passing its index to onOpen.
@Composable
internal fun TgInfoMediaGrid(
    items: List<Pair<String, Boolean>>,
    onOpen: (List<String>, Int, List<Boolean>) -> Unit,
) {
    // An empty list shows the notice and returns before any state is remembered.
    if (items.isEmpty()) {
        TgInfoEmpty("Нет сообщений с медиафайлами")
        return
    }
    // These lists run parallel to `items`, so an index from the grid selects the same entry in the
    // viewer's URL and video-flag lists.
    val urls = remember(items) { items.map { it.first } }
    val vflags = remember(items) { items.map { it.second } }
    val ctx = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Rows of three. For 7 items the rows hold 3, 3 and 1, and the last row gets two weighted
        // spacers so its tile keeps a third of the width.
        items.chunked(3).forEachIndexed { r, rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The flat index is `r * 3 + c`, so row 1, column 2 gives 5, the sixth item, which
                // is passed as the viewer's start index.
                rowItems.forEachIndexed { c, (url, isVideo) ->
                    val index = r * 3 + c
                    // This is remembered by call position in the loop, so it stays with a slot,
                    // not with a particular URL.
                    val iSrc = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(TelegramColors.Pill)
                            .clickable(interactionSource = iSrc, indication = null) { onOpen(urls, index, vflags) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Videos get a poster frame with a play badge on top. Images load through
                        // Coil with a crossfade and are cropped to the square.
                        if (isVideo) {
                            VideoPoster(url, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            VideoPlayBadge()
                        } else {
                            AsyncImage(
                                model = ImageRequest.Builder(ctx).data(url).crossfade(true).build(),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
                // Fill the last row up to three columns
                repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Shared-items list: an empty placeholder, or one tappable row per item
// with its icon, title and optional subtitle.
@Composable
internal fun TgSharedRows(
    empty: String,
    rows: List<TgSharedRow>,
    onJump: (String) -> Unit,
) {
    // An empty list shows the caller's empty text in the same 180dp-high box as the media notice.
    if (rows.isEmpty()) {
        TgInfoEmpty(empty)
        return
    }
    Column(Modifier.fillMaxWidth()) {
        rows.forEach { row ->
            val src = remember { MutableInteractionSource() }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp)
                    .clickable(interactionSource = src, indication = null) {
                        // Rows with a blank message id ignore taps.
                        if (row.messageId.isNotBlank()) onJump(row.messageId)
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TgSharedKindIcon(row.kind)
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    Text(
                        row.title, color = TelegramColors.Text, fontSize = 15.sp,
                        fontWeight = FontWeight.Medium, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The subtitle line is omitted when blank, so a row with no meta shows only
                    // its title.
                    if (row.subtitle.isNotBlank()) Text(
                        row.subtitle,
                        color = if (row.kind == TgSharedKind.Link) TelegramColors.Blue
                        else TelegramColors.Muted,
                        fontSize = 13.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}

// Shared media: a tinted circle with the outline icon of the given kind drawn on a 22x22 canvas.
@Composable
internal fun TgSharedKindIcon(kind: TgSharedKind) {
    // A 42dp circle with a translucent tint holds a 22dp canvas, in which a white ring is drawn
    // and the kind's glyph on top of it.
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(Color(0x298774E1)),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(22.dp)) {
            // The ring stroke is 1.325dp wide, converted to pixels for this density.
            val stroke = Stroke(width = 1.325.dp.toPx())
            // Moving the radius in by half the stroke width keeps the whole ring inside the canvas
            // bounds.
            val inset = stroke.width / 2f + kind.ordinal * 0f
            drawCircle(
                color = Color.White,
                radius = size.minDimension / 2f - inset,
                style = stroke
            )
            // The glyph is drawn into the same 22dp canvas, so its dp coordinates below are
            // measured from the canvas's top-left corner.
            drawTgSharedKindIcon(kind, this)
        }
    }
}

// Draws the icon for each shared-content kind onto a canvas.
private fun drawTgSharedKindIcon(kind: TgSharedKind, canvas: DrawScope) {
    // Every glyph is stroked or filled in the theme blue.
    val blue = TelegramColors.Blue
    with(canvas) {
        when (kind) {
            // File glyph: a page outline from (6,2) to (13,2), a diagonal to (18,7), then down to
            // (18,20) and across to (6,20).
            TgSharedKind.File -> {
                val path = Path().apply {
                    moveTo(6.dp.toPx(), 2.dp.toPx())
                    lineTo(13.dp.toPx(), 2.dp.toPx())
                    lineTo(18.dp.toPx(), 7.dp.toPx())
                    lineTo(18.dp.toPx(), 20.dp.toPx())
                    lineTo(6.dp.toPx(), 20.dp.toPx())
                    close()
                }
                drawPath(path, blue, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
                // These two lines draw the folded corner, down from (13,2) to (13,7) and then
                // right to the diagonal's end at (18,7).
                drawLine(blue, Offset(13.dp.toPx(), 2.dp.toPx()), Offset(13.dp.toPx(), 7.dp.toPx()), 1.6.dp.toPx())
                drawLine(blue, Offset(13.dp.toPx(), 7.dp.toPx()), Offset(18.dp.toPx(), 7.dp.toPx()), 1.6.dp.toPx())
            }
            // Link glyph: two rings of radius 4 at (8,14) and (14,8). Their centres are about 8.49
            // apart, so the rings leave a small gap that the short diagonal crosses.
            TgSharedKind.Link -> {
                drawCircle(blue, 4.dp.toPx(), Offset(8.dp.toPx(), 14.dp.toPx()), style = Stroke(width = 1.6.dp.toPx()))
                drawCircle(blue, 4.dp.toPx(), Offset(14.dp.toPx(), 8.dp.toPx()), style = Stroke(width = 1.6.dp.toPx()))
                drawLine(blue, Offset(10.5.dp.toPx(), 11.5.dp.toPx()), Offset(11.5.dp.toPx(), 10.5.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
            }
            // Music glyph: two filled heads of radius 2.4. Each stem sits at its head's x plus
            // 2.4, for example 7 + 2.4 = 9.4, so the stem meets the head's right edge. A sloped
            // beam joins the tops of the stems.
            TgSharedKind.Music -> {
                drawCircle(blue, 2.4.dp.toPx(), Offset(7.dp.toPx(), 16.dp.toPx()))
                drawCircle(blue, 2.4.dp.toPx(), Offset(15.dp.toPx(), 14.dp.toPx()))
                drawLine(blue, Offset(9.4.dp.toPx(), 16.dp.toPx()), Offset(9.4.dp.toPx(), 6.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
                drawLine(blue, Offset(17.4.dp.toPx(), 14.dp.toPx()), Offset(17.4.dp.toPx(), 4.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
                drawLine(blue, Offset(9.4.dp.toPx(), 6.dp.toPx()), Offset(17.4.dp.toPx(), 4.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
            }
            // Voice glyph: a 6×10 capsule at (8,3), whose corner radius of 3 is half its width, so
            // its ends are fully rounded. An arc starts at 200° and sweeps 140° in the 14×10 box
            // at (4,8). A short stand runs from (11,18) to (11,20).
            TgSharedKind.Voice -> {
                drawRoundRect(blue, Offset(8.dp.toPx(), 3.dp.toPx()), Size(6.dp.toPx(), 10.dp.toPx()), CornerRadius(3.dp.toPx(), 3.dp.toPx()), style = Stroke(width = 1.6.dp.toPx()))
                drawArc(blue, 200f, 140f, false, Offset(4.dp.toPx(), 8.dp.toPx()), Size(14.dp.toPx(), 10.dp.toPx()), style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
                drawLine(blue, Offset(11.dp.toPx(), 18.dp.toPx()), Offset(11.dp.toPx(), 20.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
            }
        }
    }
}

/**
 * Centred muted text with the same 180dp minimum height as the tab content box, so an empty tab
 * fills that box.
 */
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

/**
 * Blank parts are dropped before joining. For example, 2,621,440 bytes, 125.0 s and a positive
 * timestamp give "2.5 МБ · 2:05 · " followed by the date. With size 0 and duration 0.0 only the
 * date remains.
 */
internal fun sharedMeta(size: Long, durationSec: Double, createdAt: Long): String =
    listOf(sharedSize(size), sharedDuration(durationSec), sharedDate(createdAt))
        .filter { it.isNotBlank() }
        .joinToString(" \u00b7 ")

private fun sharedSize(bytes: Long): String {
    // Anything under 1 KB, including the 0 used for a missing size, shows no size at all.
    if (bytes < 1024L) return ""
    val kb = bytes / 1024.0
    // Kilobytes are truncated, not rounded: 1,536 bytes gives 1.5, shown as "1 КБ".
    if (kb < 1024.0) return "${kb.toInt()} КБ"
    val mb = kb / 1024.0
    // From 10 MB up the value is truncated to a whole number, for example 15.7 to "15". Below that
    // it keeps one decimal, and 1,048,576 bytes gives "1.0 МБ".
    val value = if (mb >= 10.0) {
        mb.toInt().toString()
    } else {
        // `Locale.US` forces a dot as the decimal separator, whatever the device locale.
        String.format(Locale.US, "%.1f", mb)
    }
    return "$value МБ"
}

private fun sharedDuration(seconds: Double): String {
    // Durations under half a second are hidden. For 0.7 s, `toInt` truncates to 0 and the result
    // is "0:00".
    if (seconds < 0.5) return ""
    val total = seconds.toInt()
    // Minutes are not split into hours, so 3725 s gives "62:05". 125.9 s is truncated to 125 and
    // gives "2:05".
    return "%d:%02d".format(total / 60, total % 60)
}

private fun sharedDate(createdAt: Long): String {
    // Zero or negative timestamps produce no date part.
    if (createdAt <= 0L) return ""
    // The timestamp is in milliseconds since the epoch and is formatted in the device time zone
    // with Russian month abbreviations and no year. Every '.' in the result is removed.
    return SimpleDateFormat("d MMM", Locale.forLanguageTag("ru"))
        .format(Date(createdAt))
        .replace(".", "")
}

// Host without "www.", or the whole url when no host can be parsed.
private fun linkHost(url: String): String {
    val host = runCatching { URI(url).host }.getOrNull().orEmpty().removePrefix("www.")
    return host.ifBlank { url }
}

// Uses the running messenger when available, otherwise stores the mute flag in prefs.
private fun applyChatNotifications(context: Context, ids: List<String>, enabled: Boolean) {
    // The safe cast yields null for any other `Application` type, which leads to the prefs path.
    val application = context.applicationContext as? AuraApplication
    // Any exception thrown by `messenger()` is swallowed, and the setting then goes to prefs.
    val controller = runCatching { application?.messenger() }.getOrNull()
    if (controller != null) {
        controller.setChatNotificationsEnabled(ids, enabled)
    } else {
        // Prefs store the inverse flag, muted, so enabling notifications writes false.
        AuraPrefs(context.applicationContext).setChatNotifyMuted(ids, !enabled)
    }
}

@Composable
fun TgChatNotificationsRow(channelIds: List<String>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The prefs are built once per composition on the application context.
    val prefs = remember { AuraPrefs(context.applicationContext) }
    // Ids are trimmed, stripped of blanks and de-duplicated: [" a ", "a", ""] becomes ["a"].
    val ids = remember(channelIds) {
        channelIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }
    // The switch is on only if no id is muted. An empty id list therefore starts as on. The value
    // is re-read from prefs only when `ids` changes.
    var enabled by remember(ids) { mutableStateOf(ids.none { prefs.isChatNotifyMuted(it) }) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Local state flips first, so the switch redraws at once, and the new value is
                // then written out. It is not read back from storage afterwards.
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
        // The switch hands over the inverted value, and the same write path as a row tap is used.
        TgPurpleSwitch(enabled) { checked ->
            enabled = checked
            applyChatNotifications(context, ids, checked)
        }
    }
}

// ── Переключатель ─────────────────────────────────────────────────────────────

@Composable
internal fun TgPurpleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .width(46.dp)
            .height(28.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (checked) TelegramColors.Blue else Color(0xFF3A3A3A))
            .clickable(interactionSource = interaction, indication = null) {
                // The switch keeps no state of its own; it reports `!checked` and depends on the
                // caller to pass the new value back in.
                onCheckedChange(!checked)
            }
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The knob is aligned to the end when checked and to the start otherwise. The 3dp padding
        // keeps it inside the 28dp track.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

// ── Иконка колокольчика (канва) ───────────────────────────────────────────────

@Composable
internal fun TgBellIcon(tint: Color, modifier: Modifier = Modifier) {
    // All bell geometry is a fraction of the canvas, so at 26dp the body ends at 18.72dp and the
    // handle stroke is about 2.08dp wide.
    Canvas(modifier = modifier) {
        val s   = size
        // Stroke width is 8% of the smaller side, which keeps the handle proportional on
        // non-square canvases.
        val sw  = s.minDimension * 0.08f
        val cx  = s.width / 2f
        val top = s.height * 0.18f
        val body = s.height * 0.72f
        val left  = s.width * 0.22f
        val right = s.width * 0.78f

        // Тело колокола (уширяющийся низ)
        val path = Path().apply {
            // The body starts at the lower-left corner at 72% of the height.
            moveTo(left, body)
            // Two quadratic curves meet at the apex 28% down the canvas, each bending toward its
            // upper side corner, which gives the flared outline.
            quadraticTo(left, top + s.height * 0.1f, cx, top + s.height * 0.1f)
            quadraticTo(right, top + s.height * 0.1f, right, body)
            lineTo(left, body)
            // The bottom edge closes the outline, so the filled path is the whole bell body.
            close()
        }
        // The path is filled with no stroke style, in the given tint.
        drawPath(path, color = tint)

        // Ручка сверху
        drawLine(tint, Offset(cx, top), Offset(cx, top + s.height * 0.1f), sw, StrokeCap.Round)

        // Нижняя пластина
        drawRoundRect(
            tint,
            topLeft  = Offset(s.width * 0.18f, body),
            size     = Size(s.width * 0.64f, s.height * 0.08f),
            cornerRadius = CornerRadius(4f),
        )

        // Шарик снизу
        drawCircle(tint, radius = s.minDimension * 0.07f, center = Offset(cx, s.height * 0.86f))
    }
}
