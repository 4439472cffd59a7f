/*
 * Composables for single rows and cells of the chat screens: the day separator, a chat search
 * result, a gallery cell of the attach sheet, and the sheet's tab icons. They share no state. Each
 * draws from its arguments and reports taps through callbacks, and the gallery cell remembers only
 * its own last layout position, which it hands to the long-press preview.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.privelor.app.data.AuraMessage

/** A day line between messages of different days. */
@Composable
internal fun DiscordDateSeparator(timestamp: Long) {
    // Two 1 dp lines with weight 1 take equal shares of the width left beside the date, which
    // keeps the text centred.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(DiscordColors.Divider))
        // The date uses the Russian locale with the full month name and the default time zone.
        Text(
            SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(timestamp)),
            Modifier.padding(horizontal = 8.dp),
            color = DiscordColors.TextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Box(Modifier.weight(1f).height(1.dp).background(DiscordColors.Divider))
    }
}

/** One found message in the chat search: author, time and the text; a tap jumps to it. */
@Composable
internal fun ChatSearchResultRow(message: AuraMessage, normalizedQuery: String, avatarUrl: String?, onClick: () -> Unit) {
    // clickable comes before padding, so the padding is part of the tap area.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Avatar(avatarUrl, message.nick, 36.dp, userId = message.userId)
        Column(Modifier.padding(start = 12.dp)) {
            Text(message.nick, color = DiscordColors.TextBright, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The text comes from previewSnippet and is cut to two lines with an ellipsis.
            Text(
                message.previewSnippet(),
                color = DiscordColors.Text,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A gallery photo or video of the attach sheet; a tap picks it, the badge shows its place in the pick. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GalleryMediaCell(
    media: GalleryMedia,
    selected: List<Uri>,
    accent: Long,
    onToggleUri: (Uri) -> Unit,
    showMrowqaBadge: Boolean = false,
    onPreview: ((LayoutCoordinates) -> Unit)? = null,
) {
    // order is the cell's place in the pick, or −1 when the cell is not picked. The badge shows
    // order + 1, so the first pick reads 1.
    val order = selected.indexOf(media.uri)
    // The cell's last layout position is kept so a long press can hand it to onPreview. Before the
    // first layout it is null, and a long press then does nothing.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // A tap picks or unpicks; a long press opens the photo to look at or crop.
    Box(
        Modifier
            .aspectRatio(1f)
            .padding(1.dp)
            .onGloballyPositioned { coords = it }
            .semantics { contentDescription = if (media.isVideo) "Видео из галереи" else "Фото из галереи" }
            .combinedClickable(onLongClick = { coords?.let { onPreview?.invoke(it) } }) { onToggleUri(media.uri) },
    ) {
        // Photos and videos both draw through VideoPoster, cropped to fill the square; asImage is
        // true for photos.
        VideoPoster(media.uri, Modifier.fillMaxSize(), ContentScale.Crop, asImage = !media.isVideo)
        // A picked cell fills the badge with the accent colour and shows its number. An unpicked
        // one shows an empty, faintly dark circle.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(if (order >= 0) Color(accent) else Color.Black.copy(alpha = 0.3f))
                .border(1.5.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (order >= 0) Text("${order + 1}", color = Color.White, fontSize = 12.sp)
        }
    }
}

// Attach sheet tab icons: plain shapes.
@Composable
internal fun AttachPhotoIcon(tone: Color) = MsgSvgIcon("M4,5h16v14h-16z", tone, 22.dp)

/**
 * Each tab icon is drawn from its path data by MsgSvgIcon at 22 dp, in the tone it is given.
 */
@Composable
internal fun AttachGifIcon(tone: Color) = MsgSvgIcon("M3,7h18v10h-18z", tone, 22.dp)

@Composable
internal fun AttachPollIcon(tone: Color) = MsgSvgIcon("M5,4h4v16h-4zM10,9h4v11h-4zM15,13h4v7h-4z", tone, 22.dp)

@Composable
internal fun AttachAudioIcon(tone: Color) = MsgSvgIcon("M12,3a5,5 0 1,1 0,10a5,5 0 1,1 0,-10zM10,12h4v9h-4z", tone, 22.dp)
