package ru.privelor.app.ui.telegram

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.Pair
import ru.privelor.app.ui.discord.VideoPlayBadge
import ru.privelor.app.ui.discord.VideoPoster

// Media grid of a chat: an empty notice when there is nothing to show,
// otherwise three square tiles per row, each passing its index to onOpen.
@Composable
internal fun TgInfoMediaGrid(
    items: List<Pair<String, Boolean>>,
    onOpen: (List<String>, Int, List<Boolean>) -> Unit,
) {
    if (items.isEmpty()) {
        TgInfoEmpty("Нет сообщений с медиафайлами")
        return
    }
    // URLs and video flags are split once per items list and handed whole to onOpen, so the viewer
    // can page through every item, not just the tapped one.
    val urls = remember(items) { items.map { it.first } }
    val vflags = remember(items) { items.map { it.second } }
    val ctx = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The last chunk may hold one or two items. With 7 items the rows are 3, 3 and 1, and the
        // spacers below pad the short row so its tiles keep the same width.
        items.chunked(3).forEachIndexed { r, rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Index into the full list is row times three plus column, so the tile at row 2,
                // column 1 opens item 7. It must match the positions in urls and vflags.
                rowItems.forEachIndexed { c, (url, isVideo) ->
                    val index = r * 3 + c
                    // Each tile keeps its own interaction source across recompositions. Indication
                    // is null, so taps show no ripple.
                    val iSrc = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(TelegramColors.Pill)
                            .clickable(interactionSource = iSrc, indication = null) { onOpen(urls, index, vflags) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Videos get a poster with a play badge instead of loading the URL as an
                        // image.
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
