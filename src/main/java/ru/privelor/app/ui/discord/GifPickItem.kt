package ru.privelor.app.ui.discord

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.privelor.app.data.AuraApi

/**
 * One cell of the GIF grid. The cell of the GIF being sent is dimmed,
 * and clicks are disabled while any send is pending.
 */
@Composable
internal fun GifPickItem(
    items: List<AuraApi.GifItem>,
    index: Int,
    searchBg: Color,
    onPick: (AuraApi.GifItem) -> Unit,
    sendingSlugDelegate: MutableState<String?>,
    context: Context,
) {
    // index must lie within items; an out-of-range value throws.
    val gif = items[index]
    val selected = sendingSlugDelegate.value == gif.slug
    val modifier: Modifier = Modifier.aspectRatio(1.15f)
        .clip(RoundedCornerShape(10.dp))
        .background(searchBg)
    // Clicks stay disabled on every cell while any slug is set, until the shared state returns to
    // null.
    val z = sendingSlugDelegate.value == null
    val mutableInteractionSource = remember { MutableInteractionSource() }
    // The slug is written before onPick runs (GifItemPick), so a second tap cannot start another
    // send from this grid.
    Box(
        modifier.clickable(
            interactionSource = mutableInteractionSource,
            indication = null,
            enabled = z,
            onClick = GifItemPick(gif, onPick, sendingSlugDelegate),
        )
    ) {
        AsyncImage(
            model = ImageRequest.Builder(context).data(gif.previewUrl)
                .crossfade(true).build(),
            contentDescription = gif.title ?: "GIF",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Drawn after the image so the translucent black overlay sits on top of it.
        if (selected) {
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
            )
        }
    }
}
